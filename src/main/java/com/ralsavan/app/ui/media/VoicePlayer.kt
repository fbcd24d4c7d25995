package com.ralsavan.app.ui.media

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import android.media.MediaPlayer

import com.ralsavan.app.media.InMemoryMediaSource

/** Voice-message player: plays the [ByteArray] in memory via [InMemoryMediaSource], one at a time,
 *  using the framework [MediaPlayer]. */
class VoicePlayer {
    private var player: MediaPlayer? = null

    private val currentIdState: MutableState<String?> = mutableStateOf(null)

    var currentId: String?
        get() = currentIdState.value
        private set(value) { currentIdState.value = value }

    /** Plays [bytes] for [msgId], or stops if already playing that message. */
    fun toggle(msgId: String, bytes: ByteArray) {
        // Same id toggles off; any other id first releases the previous player, so only one plays.
        if (currentId == msgId) { stop(); return }
        stop()
        try {
            val mp = MediaPlayer()
            // Held at once, so the stop() below releases a player that fails to prepare.
            player = mp
            mp.setDataSource(InMemoryMediaSource(bytes))
            mp.setOnCompletionListener { stop() }
            // Returning true marks the error handled after releasing the player.
            mp.setOnErrorListener { _, _, _ -> stop(); true }
            mp.prepare()
            mp.start()
            // Set only after start succeeds, so a failed prepare leaves currentId null.
            currentId = msgId
        } catch (_: Throwable) {
            stop()
        }
    }

    fun stop() {
        runCatching { player?.release() }
        player = null
        currentId = null
    }

    /**
     * Zero when nothing is loaded or the player call throws.
     */
    fun durationMs(): Long = runCatching { player?.duration?.toLong() ?: 0L }.getOrDefault(0L)
    fun positionMs(): Long = runCatching { player?.currentPosition?.toLong() ?: 0L }.getOrDefault(0L)
}
