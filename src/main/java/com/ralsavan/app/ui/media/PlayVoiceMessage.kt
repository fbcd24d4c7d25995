/*
 * Stops playback if this message is playing; otherwise loads its bytes and hands a non-null result
 * to VoicePlayer.toggle.
 */
package com.ralsavan.app.ui.media

import com.ralsavan.app.vault.MediaRef

suspend fun playVoiceMessage(playingThis: Boolean, player: VoicePlayer, loadBytes: suspend (MediaRef) -> ByteArray?, media: MediaRef, id: String) { if (playingThis) player.stop() else loadBytes(media)?.let { player.toggle(id, it) } }
