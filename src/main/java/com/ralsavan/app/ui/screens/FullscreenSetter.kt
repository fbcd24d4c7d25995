/*
 * Message callback that puts the message into the shared fullscreen state, replacing whatever
 * message was there before.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralsavan.app.vault.Message

internal class FullscreenSetter(
    private val fullscreen: MutableState<Message?>
) : Function1<Message, Unit> {
    override fun invoke(msg: Message) {
        fullscreen.value = msg
    }
}
