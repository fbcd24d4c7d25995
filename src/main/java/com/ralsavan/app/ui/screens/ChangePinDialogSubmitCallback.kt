package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/** Receives the success flag of a PIN change attempt: clears the busy state, then closes
 * the dialog on success or shows an error otherwise. */
internal class ChangePinDialogSubmitCallback(
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : Function1<Boolean, Unit> {

    override fun invoke(ok: Boolean) {
        // Cleared on both outcomes, so the label goes back to "Change" after a failure as well as
        // a success.
        busy.value = false
        if (ok) onDismiss() else error.value = "Couldn't change the PIN. Try again."
    }
}
