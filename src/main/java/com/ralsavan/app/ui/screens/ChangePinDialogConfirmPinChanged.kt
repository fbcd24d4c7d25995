/*
 * Stores each confirm-PIN edit in state that the submit action compares with the new PIN.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/** Mirror of [ChangePinDialogNewPinChanged] for the confirm-PIN field. */
internal class ChangePinDialogConfirmPinChanged(
    private val confirmPin: MutableState<String>,
    private val error: MutableState<String?>,
) : Function1<String, Unit> {

    override fun invoke(value: String) {
        confirmPin.value = value
        // Clears any stale mismatch message as soon as the user types.
        error.value = null
    }
}
