/*
 * Raises the change-PIN dialog flag to true; repeated calls just leave it true.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/** Opens the change-PIN dialog. */
internal class SettingsScreenShowChangePin(
    private val showChangePin: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        showChangePin.value = true
    }
}
