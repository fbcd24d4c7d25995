package com.ralsavan.app.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Object-storage media seal/open: bucket padding plus per-object AES-256-GCM
 * with its own random key and nonce.
 */
object MediaCrypto {

    // Size buckets the padded blob is rounded up to.
    val MEDIA_BUCKETS = intArrayOf(
        16 * 1024, 64 * 1024, 256 * 1024, 1024 * 1024,
        4 * 1024 * 1024, 16 * 1024 * 1024
    )

    /** A media payload larger than the top bucket's capacity. */
    class MediaTooLargeException : Exception("media-too-large")

    // 4-byte little-endian length prefix in front of the padded plaintext.
    const val MEDIA_HDR = 4
    const val MEDIA_KEY_LEN = 32 // AES-256
    const val MEDIA_ID_LEN = 16

    /**
     * Each byte is masked with 0xff to stop sign extension. A stored length of 2^31 or more reads
     * back negative.
     */
    private fun readLe32(buf: ByteArray, off: Int): Int =
        (buf[off].toInt() and 0xff) or
            ((buf[off + 1].toInt() and 0xff) shl 8) or
            ((buf[off + 2].toInt() and 0xff) shl 16) or
            ((buf[off + 3].toInt() and 0xff) shl 24)

    /**
     * Example: 300 is stored as 2c 01 00 00.
     */
    private fun writeLe32(buf: ByteArray, off: Int, v: Int) {
        buf[off] = (v and 0xff).toByte()
        buf[off + 1] = ((v ushr 8) and 0xff).toByte()
        buf[off + 2] = ((v ushr 16) and 0xff).toByte()
        buf[off + 3] = ((v ushr 24) and 0xff).toByte()
    }

    /** Smallest bucket that holds `realLen` plaintext + the 4-byte length prefix. */
    @Throws(MediaTooLargeException::class)
    fun bucketFor(realLen: Int): Int {
        // The 4-byte prefix counts toward the bucket. 16380 bytes fit 16 KiB exactly, 16381 move
        // up to 64 KiB, and the 16 MiB top bucket takes at most 16777212 bytes.
        val needed = realLen + MEDIA_HDR
        for (b in MEDIA_BUCKETS) if (needed <= b) return b
        throw MediaTooLargeException()
    }

    /**
     * Encrypt-side framing: `u32le(realLen) || bytes || random fill to bucket`.
     * Padding is random (not zeros); the tail is ignored on the decrypt side.
     */
    @Throws(MediaTooLargeException::class)
    fun padMedia(bytes: ByteArray, bucket: Int): ByteArray {
        if (bytes.size + MEDIA_HDR > bucket) throw MediaTooLargeException()
        val out = ByteArray(bucket)
        writeLe32(out, 0, bytes.size)
        bytes.copyInto(out, MEDIA_HDR)
        val used = MEDIA_HDR + bytes.size
        if (used < bucket) {
            Rand.bytes(bucket - used).copyInto(out, used)
        }
        return out
    }

    /** Decrypt-side unframing: read the le32 length and return just the real bytes. */
    fun unpadMedia(buf: ByteArray): ByteArray {
        val len = readLe32(buf, 0)
        // A negative length, or one running past the buffer, means the frame is corrupt. A buffer
        // under 4 bytes fails in readLe32 instead.
        if (len < 0 || MEDIA_HDR + len > buf.size) error("media-corrupt")
        return buf.copyOfRange(MEDIA_HDR, MEDIA_HDR + len)
    }

    /**
     * Seal a media blob: generate a fresh per-object key + 12-byte nonce, pad to
     * its bucket, GCM-encrypt with no AAD. Returns the ciphertext plus the
     * base64 key/nonce needed to open it.
     */
    @Throws(
        MediaTooLargeException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun sealMedia(bytes: ByteArray): SealedMedia {
        // Sizing runs before any key is drawn, so oversized input throws without generating key
        // material.
        val bucket = bucketFor(bytes.size)
        val key = Rand.bytes(MEDIA_KEY_LEN)
        // Every call makes a new key, so this nonce is only ever used with that one key.
        val nonce = Rand.bytes(Const.NONCE_LEN)
        val plain = padMedia(bytes, bucket)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(Const.TAG_BITS, nonce))
            val ct = cipher.doFinal(plain)
            SealedMedia(
                ct = ct,
                keyB64 = B64.enc(key),
                nonceB64 = B64.enc(nonce),
                bucket = bucket,
                size = bytes.size
            )
        } finally {
            // Runs on success and on failure. The returned SealedMedia keeps the key only as its
            // base64 string.
            key.fill(0)
            plain.fill(0)
        }
    }

    /** Decrypt a media blob. Returns null on missing input, a bad tag or any other failure. */
    fun openMedia(ct: ByteArray?, keyB64: String?, nonceB64: String?): ByteArray? {
        // Empty strings count as missing, the same as null.
        if (ct == null || keyB64.isNullOrEmpty() || nonceB64.isNullOrEmpty()) return null
        var key: ByteArray? = null
        return try {
            key = B64.dec(keyB64)
            val nonce = B64.dec(nonceB64)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(Const.TAG_BITS, nonce))
            val plain = cipher.doFinal(ct)
            unpadMedia(plain)
        } catch (e: AEADBadTagException) {
            null // tag failure → treat as undecryptable
        } catch (e: Throwable) {
            null
        } finally {
            key?.fill(0)
        }
    }

    /** Lower-case hex (e.g. a SHA-256 digest), two chars per byte. */
    fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking turns a negative byte such as -91 into 165, which is written as "a5".
            val v = b.toInt() and 0xff
            sb.append("0123456789abcdef"[v ushr 4])
            sb.append("0123456789abcdef"[v and 0x0f])
        }
        return sb.toString()
    }
}
