package com.ralsavan.app.media

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import com.ralsavan.app.crypto.MediaCrypto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

/** MediaCapture's branches: how a pick is sorted and named, and what it refuses. */
@RunWith(RobolectricTestRunner::class)
class MediaCaptureTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun uri(name: String, bytes: ByteArray) = Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(bytes) })
    private fun prepare(uri: Uri, force: String? = "") = runBlocking { MediaCapture.prepareFromUri(ctx, uri, force) }
    private fun ok(p: PreparedMedia) = (p as PreparedMedia.Ok).input

    /** A document provider as the system picker hands one out: its own type and display name (the
     *  bytes are registered with the resolver: a provider's file descriptor needs java.io opened to
     *  Robolectric on this JVM). */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("../DCIM/IMG_2024.jpg")) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    }

    @Test fun sortsByTypeAndSendsOnlyFileNames() {
        val jpeg = ByteArray(100) { it.toByte() }
        Robolectric.setupContentProvider(Docs::class.java, "docs.test")
        val doc = Uri.parse("content://docs.test/1")
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(doc) { ByteArrayInputStream(jpeg) }

        // The gallery: the provider's type decides; the name stays home.
        val photo = ok(prepare(doc))
        assertEquals(listOf("image", "image/jpeg", null), listOf(photo.kind, photo.mime, photo.name))
        assertArrayEquals(jpeg, photo.bytes)
        // The file picker: always a file, under its display name without the path.
        val file = ok(runBlocking { MediaCapture.prepareFileFromUri(ctx, doc) })
        assertEquals(listOf("file", "image/jpeg", "IMG_2024.jpg"), listOf(file.kind, file.mime, file.name))
        // No type from a provider: the extension's, else a plain file.
        assertEquals("video" to "video/mp4", ok(prepare(uri("clip.mp4", jpeg))).let { it.kind to it.mime })
        assertEquals("file" to "application/octet-stream", ok(prepare(uri("notes", jpeg))).let { it.kind to it.mime })
    }

    @Test fun refusesEmptyUnreadableAndOversized() {
        assertSame(PreparedMedia.Failed, prepare(uri("empty.png", ByteArray(0))))
        assertSame(PreparedMedia.Failed, prepare(Uri.fromFile(File(ctx.cacheDir, "gone.png"))))
        assertSame(PreparedMedia.Failed, MediaCapture.prepareImageBytes(ByteArray(0)))
        assertSame(PreparedMedia.TooLarge, MediaCapture.prepareImageBytes(ByteArray(MediaCapture.MAX_BYTES + 1)))
        // The largest accepted still seals into the top bucket.
        val largest = ok(MediaCapture.prepareImageBytes(ByteArray(MediaCapture.MAX_BYTES)))
        assertEquals("image/jpeg", largest.mime)
        assertEquals(MediaCrypto.MEDIA_BUCKETS.last(), MediaCrypto.sealMedia(largest.bytes).bucket)
    }
}
