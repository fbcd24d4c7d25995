/*
 * Disposal hook that tears down a MediaPlayer.
 */
package com.ralsavan.app.ui.media

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

internal class PlayerDisposable(
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Reset and release are wrapped separately, so a failing reset still lets release run.
        runCatching { player.reset() }
        runCatching { player.release() }
    }
}
