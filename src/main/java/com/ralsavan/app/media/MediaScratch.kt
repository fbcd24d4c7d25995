/*
 * Keeps a scratch folder under the app's files directory and removes files by overwriting their
 * contents with SecureRandom bytes before deleting them. recDir builds on root and creates the
 * recording subfolder when it is missing. sweep passes each directory to sweepDir, which recurses
 * into subfolders and calls shred on every file, adding up the successful removals. Errors are
 * swallowed throughout, so callers learn the outcome only from the returned Boolean or count.
 */
package com.ralsavan.app.media

import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom

/**
 * Secure scratch helpers. Scratch files are overwritten with random bytes and
 * then deleted.
 */
object MediaScratch {
    const val ROOT = "woc.scratch"
    const val REC = "rec"
    private val rng = SecureRandom()

    fun root(filesDir: File): File = File(filesDir, ROOT)
    fun recDir(filesDir: File): File {
        val d = File(root(filesDir), REC)
        // The result of mkdirs is ignored, so the path is returned even if it could not be
        // created.
        if (!d.exists()) d.mkdirs()
        return d
    }

    /** Overwrite a single file's bytes with random bytes, then delete it. */
    fun shred(f: File?): Boolean {
        // A null file counts as already gone.
        if (f == null) return true
        var ok = false
        runCatching {
            if (f.isFile) {
                val n = f.length()
                if (n > 0) {
                    RandomAccessFile(f, "rw").use { raf ->
                        raf.seek(0)
                        val chunk = ByteArray(64 * 1024)
                        var left = n
                        while (left > 0) {
                            // For a 100000-byte file, the first pass writes 65536 bytes and the
                            // second writes 34464, which brings left to 0.
                            val w = if (left < chunk.size) left.toInt() else chunk.size
                            rng.nextBytes(chunk)
                            raf.write(chunk, 0, w)
                            left -= w
                        }
                        runCatching { raf.fd.sync() }
                    }
                }
            }
        }
        runCatching {
            f.delete()
            // The result depends only on whether the file is absent after delete, so a missing
            // file also returns true.
            ok = !f.exists()
        }
        return ok
    }

    /** Recursively shred + delete everything under [dirs]. */
    fun sweep(dirs: List<File>): Int {
        var n = 0
        for (d in dirs) n += sweepDir(d)
        return n
    }

    fun sweepDir(dir: File?): Int {
        if (dir == null || !dir.isDirectory) return 0
        var n = 0
        // A null or failed listing counts as zero files.
        val kids = runCatching { dir.listFiles() }.getOrNull() ?: return 0
        for (f in kids) {
            if (f.isFile) {
                if (shred(f)) n++
            } else if (f.isDirectory) {
                n += sweepDir(f)
            }
        }
        return n
    }
}
