/*
 * Message callback that writes the message into a shared Compose state, so every composable
 * reading that state sees the new target.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralsavan.app.vault.Message

internal class ContextTargetSetter(
    private val contextTarget: MutableState<Message?>
) : Function1<Message, Unit> {
    override fun invoke(msg: Message) {
        contextTarget.value = msg
    }
}
