/*
 * Feeds in-memory video bytes into a MediaPlayer, prepares it asynchronously, and returns a
 * disposable that resets and releases the player.
 */
package com.ralsavan.app.ui.media

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.ralsavan.app.media.InMemoryMediaSource

@Suppress("UNUSED_PARAMETER")
internal fun fullscreenVideoEffect(
    scope: DisposableEffectScope,
    player: MediaPlayer,
    data: ByteArray,
): DisposableEffectResult {
    // If setting the source or preparing throws, the player stays unprepared, but disposal still
    // cleans it up.
    runCatching {
        player.setDataSource(InMemoryMediaSource(data))
        player.isLooping = false
        // Playback begins only after asynchronous preparation completes.
        player.setOnPreparedListener { it.start() }
        player.prepareAsync()
    }
    return PlayerDisposable(player)
}
