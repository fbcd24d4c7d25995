package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/** Confirmed: dismisses the dialog, then deletes the account and leaves the screen. */
internal class SettingsScreenConfirmDelete(
    private val nav: NavController,
    private val showDeleteConfirm: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        // Cleared before deleteAccountAndLeave, so the dialog is not showing during navigation.
        showDeleteConfirm.value = false
        deleteAccountAndLeave(nav)
    }
}
