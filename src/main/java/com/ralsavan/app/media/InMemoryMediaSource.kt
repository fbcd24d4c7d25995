package com.ralsavan.app.media

import android.media.MediaDataSource

/**
 * Random-access [MediaDataSource] over an in-memory blob — the Android wrapper
 * around [ByteSource].
 */
class InMemoryMediaSource(bytes: ByteArray) : MediaDataSource() {
    private val src = ByteSource(bytes)
    override fun getSize(): Long = src.size
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int =
        src.readAt(position, buffer, offset, size)
    /**
     * Nothing to release; the blob is freed with this object.
     */
    override fun close() {}
}
