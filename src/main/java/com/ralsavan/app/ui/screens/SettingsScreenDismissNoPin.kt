package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/** Cancel: close the no-PIN dialog without making any change. */
internal class SettingsScreenDismissNoPin(
    private val showNoPinConfirm: MutableState<Boolean>,
) : Function0<Unit> {

    override fun invoke() {
        // setRequirePin is not called, so the PIN requirement stays unchanged.
        showNoPinConfirm.value = false
    }
}
