package com.ralsavan.app.ui.screens

import kotlin.Unit

/**
 * Replaces any earlier value in fullscreen with the given message.
 */
internal class FullscreenSetter(
    private val fullscreen: androidx.compose.runtime.MutableState<com.ralsavan.app.vault.Message?>
) : Function1<com.ralsavan.app.vault.Message, Unit> {
    override fun invoke(it: com.ralsavan.app.vault.Message) {
        fullscreen.value = it
    }
}
