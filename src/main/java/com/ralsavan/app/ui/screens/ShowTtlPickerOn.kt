/*
 * No-argument callback that only ever sets the TTL picker state to true.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowTtlPickerOn(private val showTtlPicker: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showTtlPicker.value = true
    }
}
