package com.ralsavan.app.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build

import java.io.File

/**
 * Voice-note recorder.
 *
 * Records to M4A/AAC in the app's private scratch dir via the OS [MediaRecorder].
 * Holds a single active session. On [stop] the recorded file is READ back to
 * bytes and the temp file shred+deleted immediately. [cancel] releases + shreds.
 *
 * [start] returns false rather than throwing when recording cannot begin; [stop]
 * degrades to null on any failure.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    private var startedAt: Long = 0L

    fun isRecording(): Boolean = recorder != null

    /**
     * Returns 0 when no session is active.
     */
    fun elapsedMs(): Long = if (startedAt == 0L) 0L else System.currentTimeMillis() - startedAt

    /**
     * Begin recording. Returns false (never throws) if the mic is unavailable or
     * a start fails. The UI must have mic permission granted first.
     */
    fun start(): Boolean = runCatching {
        val dir = MediaScratch.recDir(context.filesDir)
        val tmp = File(dir, "v_${System.nanoTime()}.m4a")
        outFile = tmp
        // On API 31 and above the recorder takes a Context. Older versions use the deprecated
        // no-argument constructor.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        // Held from here on, so a failed setup below is released and its file shredded.
        recorder = r
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioEncodingBitRate(64000)
        r.setAudioSamplingRate(44100)
        r.setOutputFile(tmp.absolutePath)
        r.prepare()
        r.start()
        // A failed setup clears the fields again, so isRecording() stays false if it throws.
        startedAt = System.currentTimeMillis()
        true
    }.getOrElse {
        safeReleaseAndDelete()
        false
    }

    /** Stop, read the bytes back, shred+delete the temp file. Null on any failure. */
    fun stop(): MediaInput? {
        val r = recorder ?: return null
        val f = outFile
        // Read before release, because safeReleaseAndDelete resets startedAt to 0.
        val ms = elapsedMs()
        var bytes: ByteArray? = null
        runCatching {
            r.stop()
            if (f != null && f.isFile) bytes = f.readBytes()
            // On success the temp file is shredded as soon as its bytes are in memory.
            safeReleaseAndDelete()
        }.onFailure {
            safeReleaseAndDelete()
            bytes = null
        }
        val out = bytes
        // An empty recording counts as a failure, the same as an error.
        if (out == null || out.isEmpty()) return null
        // Rounds up to whole seconds with a minimum of 1: 1,001 ms gives 2 and 0 ms gives 1.
        val sec = ((ms + 999L) / 1000L).toInt().coerceAtLeast(1)
        return MediaInput(kind = "voice", mime = "audio/mp4", bytes = out, durationSec = sec)
    }

    /** Release + shred + delete without returning anything. Always safe. */
    fun cancel() {
        safeReleaseAndDelete()
    }

    private fun safeReleaseAndDelete() {
        runCatching { recorder?.release() }
        recorder = null
        startedAt = 0L
        MediaScratch.shred(outFile)
        outFile = null
    }
}
