/*
 * Compose disposal hook: when the effect leaves, it stops the VoicePlayer, releasing its
 * MediaPlayer.
 */
package com.ralsavan.app.ui.media

import androidx.compose.runtime.DisposableEffectResult

class VoicePlayerDisposable(private val player: VoicePlayer) : DisposableEffectResult { override fun dispose() = player.stop() }
