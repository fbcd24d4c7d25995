package com.ralsavan.app.media

import com.ralsavan.app.crypto.MediaCrypto
import com.ralsavan.app.crypto.Rand

import java.io.File

/**
 * Local encrypted media store. Media bytes are sealed under a fresh key and only
 * the ciphertext is written to [dir]; the opaque id/key/nonce reference is
 * returned to the caller.
 */
class MediaStore(private val dir: File) {
    private fun ensureDir() {
        if (!dir.exists()) runCatching { dir.mkdirs() }
    }

    fun del(id: String?) {
        // Null or empty ids are ignored, and delete failures are swallowed.
        if (id.isNullOrEmpty()) return
        runCatching { File(dir, id).delete() }
    }

    fun getMedia(id: String?, keyB64: String?, nonceB64: String?): ByteArray? {
        if (id.isNullOrEmpty() || keyB64.isNullOrEmpty() || nonceB64.isNullOrEmpty()) return null
        val f = File(dir, id)
        // A missing or unreadable file gives null rather than throwing.
        val ct = runCatching { if (f.isFile) f.readBytes() else null }.getOrNull() ?: return null
        return MediaCrypto.openMedia(ct, keyB64, nonceB64)
    }

    /** Seal + persist [plaintext], returning the opaque local reference. */
    fun putMedia(plaintext: ByteArray): LocalMediaRef {
        ensureDir()
        val sealed = MediaCrypto.sealMedia(plaintext)
        // 16 random bytes give a 32-character hex id, which is also the file name.
        val id = MediaCrypto.toHex(Rand.bytes(MediaCrypto.MEDIA_ID_LEN))
        // Atomic-enough: write to a temp then rename.
        val tmp = File(dir, "$id.tmp")
        tmp.writeBytes(sealed.ct)
        val f = File(dir, id)
        // If the rename fails, the ciphertext is written straight to the final name and the temp
        // file is removed.
        if (!tmp.renameTo(f)) {
            // Fallback: direct write.
            f.writeBytes(sealed.ct)
            tmp.delete()
        }
        return LocalMediaRef(
            id = id,
            keyB64 = sealed.keyB64,
            nonceB64 = sealed.nonceB64,
            bucket = sealed.bucket,
            size = sealed.size,
        )
    }
}
