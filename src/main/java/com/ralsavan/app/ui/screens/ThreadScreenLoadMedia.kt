package com.ralsavan.app.ui.screens

internal class ThreadScreenLoadMedia(
    private val receiver: com.ralsavan.app.ui.screens.ThreadViewModel
) {
    /**
     * Delegates to the view model's loadMedia and suspends as it does.
     */
    suspend operator fun invoke(ref: com.ralsavan.app.vault.MediaRef) = receiver.loadMedia(ref)
}
