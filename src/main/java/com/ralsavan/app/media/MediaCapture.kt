package com.ralsavan.app.media

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.ralsavan.app.crypto.MediaCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * Turns a picked attachment (a content URI from the gallery or file picker, or a camera JPEG)
 * into a [MediaInput]. Bytes are read straight from the [ContentResolver] into memory, never
 * copied to disk, and anything the top padding bucket cannot hold is [PreparedMedia.TooLarge].
 */
object MediaCapture {
    /** Largest plaintext a sealed blob can carry: the top bucket less the 4-byte length prefix. */
    val MAX_BYTES: Int = MediaCrypto.MEDIA_BUCKETS.last() - MediaCrypto.MEDIA_HDR

    private val KINDS = setOf("image", "video", "file")

    /**
     * Reads [uri] and sorts it by its mime type into image, video or file. A [forceKind] of
     * "image", "video" or "file" overrides the detection; any other value (e.g. "") detects.
     */
    suspend fun prepareFromUri(context: Context, uri: Uri, forceKind: String? = null): PreparedMedia =
        withContext(Dispatchers.IO) {
            runCatching {
                val cr = context.contentResolver
                val displayName = displayName(cr, uri)
                val mime = runCatching { cr.getType(uri) }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?: mimeFromName(displayName)
                    ?: "application/octet-stream"
                val kind = forceKind?.takeIf { it in KINDS } ?: kindOf(mime)
                when (val bytes = readCapped(cr, uri)) {
                    null -> PreparedMedia.TooLarge
                    else -> if (bytes.isEmpty()) PreparedMedia.Failed else PreparedMedia.Ok(
                        MediaInput(
                            kind = kind,
                            mime = mime,
                            bytes = bytes,
                            // Only files travel with their name; a gallery name like
                            // IMG_20240101_1200.jpg would tell the peer more than the picture.
                            name = if (kind == "file") FileNames.safeFileName(displayName) else null,
                        )
                    )
                }
            }.getOrElse { PreparedMedia.Failed }
        }

    /** A document from the file picker: always sent as a file, whatever its type. */
    suspend fun prepareFileFromUri(context: Context, uri: Uri): PreparedMedia =
        prepareFromUri(context, uri, "file")

    /** A still from the in-app camera (JPEG bytes from Camera2Controller). */
    fun prepareImageBytes(bytes: ByteArray): PreparedMedia = when {
        bytes.isEmpty() -> PreparedMedia.Failed
        bytes.size > MAX_BYTES -> PreparedMedia.TooLarge
        else -> PreparedMedia.Ok(MediaInput(kind = "image", mime = "image/jpeg", bytes = bytes))
    }

    private fun kindOf(mime: String): String = when {
        mime.startsWith("image/", ignoreCase = true) -> "image"
        mime.startsWith("video/", ignoreCase = true) -> "video"
        else -> "file"
    }

    /** Reads at most [MAX_BYTES] + 1 bytes, so an oversized stream is never held whole; null past the limit. */
    private fun readCapped(cr: ContentResolver, uri: Uri): ByteArray? {
        val input = cr.openInputStream(uri) ?: error("no-stream")
        input.use { ins ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                total += n
                if (total > MAX_BYTES) return null
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }

    /** The provider's display name, else the last path segment; null when neither is known. */
    private fun displayName(cr: ContentResolver, uri: Uri): String? {
        val fromProvider = runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                val col = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (col >= 0 && c.moveToFirst()) c.getString(col) else null
            }
        }.getOrNull()
        return fromProvider?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment
    }

    private fun mimeFromName(name: String?): String? {
        val ext = name?.substringAfterLast('.', "")?.lowercase().orEmpty()
        if (ext.isEmpty()) return null
        return runCatching { MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) }.getOrNull()
    }
}
