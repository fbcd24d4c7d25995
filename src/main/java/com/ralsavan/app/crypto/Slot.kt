package com.ralsavan.app.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The slot encryptor.
 *
 * Wraps a UTF-8 JSON payload in the [Framing] padding and AES-GCM-encrypts it
 * to a constant-size ciphertext, using [javax.crypto.Cipher] directly.
 *
 * Layout: 12-byte nonce, no AAD, 128-bit auth tag. The ciphertext of a valid
 * slot is always 65552 bytes (padded frame + 16-byte GCM tag).
 */
object Slot {

    private const val TRANSFORM = "AES/GCM/NoPadding"
    private const val KEY_ALGO = "AES"

    /** A freshly-sealed slot: its random [nonce] and the opaque GCM [ct]. */
    data class Sealed(val nonce: ByteArray, val ct: ByteArray)

    /**
     * Seal [jsonUtf8] into a constant-size ciphertext with a fresh 12-byte
     * nonce; [keyRaw] is a raw AES key. The ciphertext size is checked.
     */
    fun encryptSlot(keyRaw: ByteArray, jsonUtf8: ByteArray): Sealed {
        val plain = Framing.pad(jsonUtf8)
        /**
         * keyRaw comes from the caller and may seal many slots, so every call draws a new nonce
         * instead of accepting one.
         */
        val nonce = Rand.bytes(Const.NONCE_LEN)
        val cipher = gcmCipher(Cipher.ENCRYPT_MODE, keyRaw, nonce)
        val ct = cipher.doFinal(plain)
        /**
         * GCM with NoPadding adds exactly the 16-byte tag. This holds only when Framing.pad
         * returns 65536 bytes.
         */
        check(ct.size == Const.CT_SIZE) { "encryptSlot: ciphertext size invariant violated" }
        return Sealed(nonce = nonce, ct = ct)
    }

    /**
     * Open a sealed slot. GCM verifies the tag (wrong key →
     * AEADBadTagException); only then is the framing stripped, returning the
     * exact JSON bytes.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decryptSlot(keyRaw: ByteArray, nonce: ByteArray, ct: ByteArray): ByteArray {
        // There is no size check here. A tampered or truncated ct fails the tag in doFinal, so
        // Framing.unpad only sees verified bytes.
        val plain = gcmCipher(Cipher.DECRYPT_MODE, keyRaw, nonce).doFinal(ct)
        return Framing.unpad(plain)
    }

    /**
     * A fresh random slot, used as filler / cover traffic.
     * Returns `(salt, nonce, ct)`: 16-byte slot salt, 12-byte nonce and
     * random bytes of the slot ciphertext size.
     */
    fun randomSlot(): Triple<ByteArray, ByteArray, ByteArray> =
        Triple(
            Rand.bytes(Const.SLOT_SALT_LEN),
            Rand.bytes(Const.NONCE_LEN),
            Rand.bytes(Const.CT_SIZE)
        )

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class
    )
    private fun gcmCipher(opmode: Int, keyRaw: ByteArray, nonce: ByteArray): Cipher {
        val cipher = Cipher.getInstance(TRANSFORM)
        val key = SecretKeySpec(keyRaw, KEY_ALGO)
        // No AAD. Tag length is explicit at 128 bits.
        val spec: AlgorithmParameterSpec = GCMParameterSpec(Const.TAG_BITS, nonce)
        // A 16, 24 or 32-byte keyRaw selects AES-128, -192 or -256. Any other length fails here
        // with InvalidKeyException. Both modes share this helper, so sealing and opening always
        // agree on the 128-bit tag.
        cipher.init(opmode, key, spec)
        return cipher
    }
}
