/*
 * Builds byte layouts: little-endian 32-bit length prefixes, length-framed KDF input, and a fixed
 * PT_SIZE buffer that holds a length header, the payload and random fill, which unpad reverses.
 */
package com.ralsavan.app.crypto

object Framing {

    /**
     * Low byte first: 300 (0x012C) becomes 2C 01 00 00.
     */
    fun le32(v: Int): ByteArray {
        val o = ByteArray(4)
        o[0] = (v and 0xFF).toByte()
        o[1] = ((v ushr 8) and 0xFF).toByte()
        o[2] = ((v ushr 16) and 0xFF).toByte()
        o[3] = ((v ushr 24) and 0xFF).toByte()
        return o
    }

    /** Length-prefix + concat (domain-separates the KDF input parts). */
    fun frame(s: String): ByteArray {
        val b = s.toByteArray(Charsets.UTF_8)
        // The prefix counts UTF-8 bytes, so ("ab","c") and ("a","bc") frame differently.
        return le32(b.size) + b
    }

    /** frame(username) || frame(password) || frame(pin). */
    fun ikmFor(username: String, password: String, pin: String): ByteArray =
        frame(username) + frame(password) + frame(pin)

    /** Length-prefixed plaintext, filled up to PT_SIZE with random bytes. */
    fun pad(jsonUtf8: ByteArray): ByteArray {
        val need = 4 + jsonUtf8.size
        // The payload may be at most PT_SIZE minus 4 bytes. Larger input throws.
        check(need <= Const.PT_SIZE) { "pad-overflow" }
        val out = ByteArray(Const.PT_SIZE)
        le32(jsonUtf8.size).copyInto(out, 0)
        jsonUtf8.copyInto(out, 4)
        val padLen = Const.PT_SIZE - need
        if (padLen > 0) Rand.bytes(padLen).copyInto(out, need)
        return out
    }

    fun unpad(buf: ByteArray): ByteArray {
        check(buf.size >= 4) { "unpad-corrupt" }
        // Read as Long so a high header byte can't turn negative before the bounds check below.
        val len = ((buf[0].toLong() and 0xFF)) or
            ((buf[1].toLong() and 0xFF) shl 8) or
            ((buf[2].toLong() and 0xFF) shl 16) or
            ((buf[3].toLong() and 0xFF) shl 24)
        check(len + 4 <= buf.size) { "unpad-corrupt" }
        return buf.copyOfRange(4, 4 + len.toInt())
    }
}
