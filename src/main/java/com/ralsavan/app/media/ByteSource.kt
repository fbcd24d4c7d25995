package com.ralsavan.app.media

/**
 * Random-access byte source mirroring [android.media.MediaDataSource]'s read
 * contract, so Android can wrap it directly (see [InMemoryMediaSource]).
 * Holds the whole blob in memory.
 */
class ByteSource(private val data: ByteArray) {
    val size: Long get() = data.size.toLong()

    /** Read up to [size] bytes at [position] into [buffer] at [offset]; returns the
     * bytes read, 0 for a non-positive [size], or -1 at/past EOF — the
     * MediaDataSource read contract. The position is cast to Int only once it is
     * known to lie inside the array. */
    fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Negative or past-end positions are rejected before any Int cast.
        if (position < 0 || position >= data.size) return -1
        if (size <= 0) return 0
        // E.g. a 10-byte blob, position 7, size 5 gives n = 3.
        val n = minOf(size.toLong(), data.size - position).toInt()
        if (n <= 0) return -1
        System.arraycopy(data, position.toInt(), buffer, offset, n)
        return n
    }
}
