/*
 * Suspending adapter that forwards a media reference to the view model's loadMedia and returns its
 * result.
 */
package com.ralsavan.app.ui.screens

import com.ralsavan.app.vault.MediaRef

internal class ThreadScreenLoadMedia(
    private val vm: ThreadViewModel
) {
    suspend operator fun invoke(ref: MediaRef) = vm.loadMedia(ref)
}
