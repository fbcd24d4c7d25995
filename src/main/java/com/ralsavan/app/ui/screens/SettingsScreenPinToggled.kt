package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/** Handles the PIN switch: turning it on commits at once, turning it off opens the no-PIN
 * confirmation first. */
internal class SettingsScreenPinToggled(
    private val vm: SettingsViewModel,
    private val showNoPinConfirm: MutableState<Boolean>,
) : Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {
        // Only disabling asks for confirmation. Enabling passes null as the PIN, unlike the
        // confirmed disable.
        if (!enabled) showNoPinConfirm.value = true else vm.setRequirePin(true, null)
    }
}
