/*
 * Compose disposal hook that cancels a voice recorder when its effect ends.
 */
package com.ralsavan.app.ui.media

import androidx.compose.runtime.DisposableEffectResult
import com.ralsavan.app.media.VoiceRecorder

internal class RecorderDisposable(
    private val recorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
