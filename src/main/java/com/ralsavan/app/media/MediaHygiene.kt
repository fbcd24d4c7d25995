package com.ralsavan.app.media

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Background shred of the media scratch area (voice-note temp files and anything a crash or a
 * lock left behind under [MediaScratch.ROOT]). Runs at start-up and whenever the app leaves the
 * foreground; best-effort, never throws to the caller.
 */
object MediaHygiene {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun sweepAsync(context: Context) {
        // Only the application's files dir is kept, so no Activity outlives the sweep.
        val filesDir = context.applicationContext?.filesDir ?: context.filesDir
        scope.launch {
            runCatching { MediaScratch.sweep(listOf(MediaScratch.root(filesDir))) }
        }
    }
}
