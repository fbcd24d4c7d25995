package com.ralsavan.app.ui.screens

import kotlin.Unit

/**
 * Replaces any earlier value in contextTarget with the long-pressed message.
 */
internal class ContextTargetSetter(
    private val contextTarget: androidx.compose.runtime.MutableState<com.ralsavan.app.vault.Message?>
) : Function1<com.ralsavan.app.vault.Message, Unit> {
    override fun invoke(msg: com.ralsavan.app.vault.Message) {
        contextTarget.value = msg
    }
}
