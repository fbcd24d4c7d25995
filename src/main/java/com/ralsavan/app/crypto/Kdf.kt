/*
 * Derives key bytes with HKDF and PBKDF2, both built on HMAC-SHA256 through a javax.crypto Mac.
 * deriveMaster stretches input through PBKDF2 using the iteration count and length from Const.
 * deriveSlotKeyBytes then expands that master through HKDF into a 32-byte key for each slot salt.
 */
package com.ralsavan.app.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil
import kotlin.math.min

object Kdf {
    private const val HMAC = "HmacSHA256"; private const val HLEN = 32
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
        require(len > 0) { "hkdf: len must be > 0" }
        // The largest output is 255*32 = 8160 bytes, because the block counter is a single byte.
        require(len <= 255*HLEN) { "hkdf: len must be <= 255*HashLen" }
        val mac = Mac.getInstance(HMAC)
        // Extract: an empty salt is replaced by HLEN zero bytes
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(HLEN) else salt, HMAC))
        val prk = mac.doFinal(ikm)
        // Expand: T(i) = HMAC(PRK, T(i-1) || info || i)
        mac.init(SecretKeySpec(prk, HMAC))
        val out = ByteArray(len); var t = ByteArray(0); var pos = 0; var i = 1
        // Example: len 40 runs two rounds, copying 32 bytes of T(1) and then 8 bytes of T(2); t
        // starts empty, so T(1) = HMAC(PRK, info || 0x01).
        while (pos < len) { mac.update(t); mac.update(info); t = mac.doFinal(byteArrayOf(i.toByte())); val ncp = min(HLEN, len-pos); System.arraycopy(t, 0, out, pos, ncp); pos += ncp; i++ }
        return out
    }
    fun pbkdf2Sha256(pw: ByteArray, salt: ByteArray, iters: Int, dkLen: Int): ByteArray {
        require(iters >= 1) { "pbkdf2: iters must be >= 1" }
        require(dkLen > 0) { "pbkdf2: dkLen must be > 0" }
        val mac = Mac.getInstance(HMAC)
        mac.init(SecretKeySpec(pw, HMAC))
        // reset drops any pending input, so each prf call hashes only data under the password key.
        fun prf(data: ByteArray): ByteArray { mac.reset(); return mac.doFinal(data) }
        // Example: dkLen 40 gives ceil(40/32) = 2 blocks, and the second block contributes only 8
        // bytes.
        val blocks = ceil(dkLen.toDouble()/HLEN).toInt(); val out = ByteArray(dkLen); var off = 0
        var U = ByteArray(HLEN); var T = ByteArray(HLEN); var Tj: ByteArray
        for (block in 1..blocks) {
            // Big-endian block index appended to the salt
            val i = ByteArray(4); i[0]=((block ushr 24) and 0xff).toByte(); i[1]=((block ushr 16) and 0xff).toByte(); i[2]=((block ushr 8) and 0xff).toByte(); i[3]=(block and 0xff).toByte()
            // This computes U1 = HMAC(pw, salt || INT(block)); doFinal also resets the Mac before
            // the prf rounds.
            mac.update(salt); mac.update(i); U = mac.doFinal()
            System.arraycopy(U, 0, T, 0, HLEN)
            // Each later round hashes the previous U and XORs the result into T; with iters 1 this
            // range is empty and T equals U1.
            for (u in 2..iters) { Tj = prf(U); for (k in T.indices) T[k] = (T[k].toInt() xor Tj[k].toInt()).toByte(); U = Tj }
            val ncp = min(HLEN, dkLen - off); System.arraycopy(T, 0, out, off, ncp); off += ncp
        }
        return out
    }
    /**
     * Changing either Const value yields different master bytes for the same input and salt.
     */
    fun deriveMaster(ikm: ByteArray, masterSalt: ByteArray): ByteArray = pbkdf2Sha256(ikm, masterSalt, Const.KDF_ITERATIONS, Const.KDF_MASTER_LEN)
    /**
     * Different slot salts give different 32-byte keys from the same master.
     */
    fun deriveSlotKeyBytes(master: ByteArray, slotSalt: ByteArray): ByteArray = hkdfSha256(master, slotSalt, Const.HKDF_INFO_SLOT, 32)
}
