package com.ralsavan.app.ui.media

import J.I_2

/**
 * Disposing releases the player and clears currentId.
 */
class VoicePlayerDisposable(private val player: VoicePlayer) : I_2 { override fun dispose() = player.stop() }
