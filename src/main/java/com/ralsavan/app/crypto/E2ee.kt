/*
 * Encrypts and decrypts messages between two P-256 identities. ECDH gives a shared secret, HKDF
 * turns it into an AES-256 key, and AES-GCM seals or opens the payload as an Envelope. Public keys
 * travel as standard base64 of the 65-byte uncompressed point, and private keys are unpadded
 * base64url values in a JwkPrivate. encryptFor and decryptFrom run the same derivation, so both
 * sides reach one key.
 */
package com.ralsavan.app.crypto

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object E2ee {

    /**
     * Resolved once on first use and shared by both import functions, so rebuilt keys lie on the
     * same curve that generateIdentity uses.
     */
    private val ecParams: ECParameterSpec by lazy {
        val p = AlgorithmParameters.getInstance("EC")
        p.init(ECGenParameterSpec("secp256r1"))
        p.getParameterSpec(ECParameterSpec::class.java)
    }

    // Key derivation from the raw ECDH shared secret:
    //   pairSalt = sorted(myPublicB64, theirPublicB64).join('')
    //   aes      = HKDF-SHA256(salt=pairSalt, info=HKDF_INFO_E2EE, ikm=sharedSecret, 32)
    private fun deriveSharedKey(
        myPriv: PrivateKey,
        theirPub: PublicKey,
        myPubB64: String,
        theirPubB64: String,
    ): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(myPriv)
        ka.doPhase(theirPub, true)
        val shared = ka.generateSecret()
        // Sorting makes the salt the same whoever calls: A encrypting to B and B decrypting from A
        // join the two strings in the same order.
        val sorted = listOf(myPubB64, theirPubB64).sorted()
        val pairSalt = sorted.joinToString("").toByteArray(Charsets.UTF_8)
        return Kdf.hkdfSha256(shared, pairSalt, Const.HKDF_INFO_E2EE, 32)
    }

    private fun open(keyRaw: ByteArray, env: Envelope): ByteArray {
        val ct = B64.dec(env.ct)
        val nonce = B64.dec(env.nonce)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // A wrong key, a wrong nonce or altered ciphertext makes doFinal throw instead of
        // returning bytes.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyRaw, "AES"), GCMParameterSpec(Const.TAG_BITS, nonce))
        return c.doFinal(ct)
    }

    private fun seal(keyRaw: ByteArray, plaintext: ByteArray): Envelope {
        // Each message gets a fresh random nonce, because every message between the same pair uses
        // the same derived key.
        val nonce = Rand.bytes(Const.NONCE_LEN)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyRaw, "AES"), GCMParameterSpec(Const.TAG_BITS, nonce))
        // The JCE output ends with the 16-byte tag, and open hands it back to doFinal together
        // with the ciphertext.
        val ctAndTag = c.doFinal(plaintext)
        return Envelope(B64.enc(ctAndTag), B64.enc(nonce))
    }

    private fun importPrivate(jwk: JwkPrivate): PrivateKey {
        // Signum 1 reads the bytes as unsigned, so a scalar whose first byte is 0x80 or above
        // stays positive.
        val d = BigInteger(1, B64.decUrl(jwk.d))
        val spec = ECPrivateKeySpec(d, ecParams)
        return KeyFactory.getInstance("EC").generatePrivate(spec)
    }

    private fun importPublic(publicB64: String): PublicKey {
        // The peer key is the raw uncompressed point (0x04 || X(32) || Y(32)), base64-encoded.
        val raw = B64.dec(publicB64)
        // A compressed point or a wrong length fails here with IllegalArgumentException.
        require(raw.size == 65 && raw[0] == 0x04.toByte()) { "e2ee-bad-public-point" }
        val x = BigInteger(1, raw.copyOfRange(1, 33))
        val y = BigInteger(1, raw.copyOfRange(33, 65))
        val spec = ECPublicKeySpec(ECPoint(x, y), ecParams)
        return KeyFactory.getInstance("EC").generatePublic(spec)
    }

    /**
     * toByteArray gives minimal two's complement. A coordinate with top byte 0x9A comes out as 33
     * bytes led by 0x00, and one below 2^248 comes out as 31 bytes or fewer. Both cases are
     * normalized to exactly 32 bytes.
     */
    private fun fixed32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        if (b.size == 32) return b
        val out = ByteArray(32)
        if (b.size < 32) {
            b.copyInto(out, 32 - b.size)
        } else {
            b.copyInto(out, 0, b.size - 32, b.size)
        }
        return out
    }

    /** Generates a P-256 identity key pair. */
    fun generateIdentity(): Identity {
        val kp = KeyPairGenerator.getInstance("EC")
        kp.initialize(ECGenParameterSpec("secp256r1"))
        val pair = kp.generateKeyPair()
        val pub = pair.public as ECPublicKey
        val priv = pair.private as ECPrivateKey

        val privateJwk = JwkPrivate(
            x = B64.encUrl(fixed32(pub.w.affineX)),
            y = B64.encUrl(fixed32(pub.w.affineY)),
            d = B64.encUrl(fixed32(priv.s)),
        )
        val raw = ByteArray(65)
        raw[0] = 0x04
        fixed32(pub.w.affineX).copyInto(raw, 1)
        fixed32(pub.w.affineY).copyInto(raw, 33)
        return Identity(privateJwk, B64.enc(raw))
    }

    /** Encrypts a plaintext for one peer. */
    fun encryptFor(
        privJwk: JwkPrivate,
        myPubB64: String,
        theirPubB64: String,
        plaintextJsonUtf8: ByteArray,
    ): Envelope {
        val keyRaw = deriveSharedKey(
            importPrivate(privJwk), importPublic(theirPubB64), myPubB64, theirPubB64,
        )
        return seal(keyRaw, plaintextJsonUtf8)
    }

    /** Decrypts an envelope from one peer into plaintext bytes. */
    fun decryptFrom(
        privJwk: JwkPrivate,
        myPubB64: String,
        theirPubB64: String,
        env: Envelope,
    ): ByteArray {
        val keyRaw = deriveSharedKey(
            importPrivate(privJwk), importPublic(theirPubB64), myPubB64, theirPubB64,
        )
        return open(keyRaw, env)
    }
}
