package com.ralsavan.app.crypto

import java.security.SecureRandom

/**
 * Cryptographically-secure randomness backed by [java.security.SecureRandom].
 */
object Rand {

    private val RNG = SecureRandom()

    /**
     * `n` cryptographically-random bytes.
     *
     * [n] = 0 returns an empty array; [n] < 0 is illegal.
     */
    fun bytes(n: Int): ByteArray {
        require(n >= 0) { "bytes: n must be >= 0" }
        val out = ByteArray(n)
        if (n > 0) RNG.nextBytes(out)
        return out
    }

    /**
     * A uniformly-random integer in `0 until n`, for `n` in `1..256`, with
     * NO modulo bias: rejection-samples a byte against
     * `limit = 256 - (256 % n)` and folds modulo `n`.
     */
    fun randomIndex(n: Int): Int {
        require(n in 1..256) { "randomIndex: n must be in 1..256" }
        // n = 1 returns 0 without drawing a byte.
        if (n <= 1) return 0
        // For n = 3, 256 % 3 = 1, so limit is 255. Byte 255 is redrawn, and 0..254 map to each
        // result 85 times. For n = 256, nothing is redrawn.
        val limit = 256 - (256 % n)
        while (true) {
            val b = bytes(1)[0].toInt() and 0xff
            if (b < limit) return b % n
        }
    }
}
