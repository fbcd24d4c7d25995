package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Handler for new-PIN field changes. Stores the typed PIN in the [newPin]
 * state and clears any prior validation error.
 */
internal class ChangePinDialogNewPinChanged(
    private val newPin: MutableState<String>,
    private val error: MutableState<String?>,
) : Function1<String, Unit> {

    override fun invoke(value: String) {
        newPin.value = value
        // Any edit clears the shared error, so an old message disappears once typing resumes.
        error.value = null
    }
}
