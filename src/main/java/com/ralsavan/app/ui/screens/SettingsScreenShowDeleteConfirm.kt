/*
 * Raises the flag that SettingsScreenConfirmDelete and SettingsScreenDismissDelete later lower
 * when the user confirms or cancels.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/** Opens the delete-confirmation dialog. */
internal class SettingsScreenShowDeleteConfirm(
    private val showDeleteConfirm: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        showDeleteConfirm.value = true
    }
}
