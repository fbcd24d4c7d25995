package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/** Cancel: close the delete dialog without making any change. */
internal class SettingsScreenDismissDelete(
    private val showDeleteConfirm: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        // Only hides the dialog; the account is left untouched.
        showDeleteConfirm.value = false
    }
}
