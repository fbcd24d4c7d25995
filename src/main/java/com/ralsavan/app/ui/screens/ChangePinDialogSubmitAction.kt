package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/** Checks that both PIN fields match, starts the busy state, then hands the new PIN to
 * [onSubmit] together with a callback for the result. */
internal class ChangePinDialogSubmitAction(
    private val onSubmit: (String, (Boolean) -> Unit) -> Unit,
    private val newPin: MutableState<String>,
    private val confirmPin: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {

    override fun invoke() {
        // Compared exactly as typed. On a mismatch, busy stays false and onSubmit is not called.
        if (newPin.value != confirmPin.value) {
            error.value = "PINs don't match."
            return
        }
        // Busy is set and the old error cleared before onSubmit; the callback resets busy.
        busy.value = true
        error.value = null
        onSubmit(newPin.value, ChangePinDialogSubmitCallback(onDismiss, busy, error))
    }
}
