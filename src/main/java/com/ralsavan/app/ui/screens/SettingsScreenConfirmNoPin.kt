package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralsavan.app.session.SessionHolder

/** Confirmed: dismisses the no-PIN dialog and turns the PIN requirement off using the current session PIN. */
internal class SettingsScreenConfirmNoPin(
    private val vm: SettingsViewModel,
    private val showNoPinConfirm: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        showNoPinConfirm.value = false
        // The PIN is read from SessionHolder when the user confirms, not when the dialog opened.
        vm.setRequirePin(false, SessionHolder.pin)
    }
}
