package com.ralsavan.app.ui.screens

import kotlin.Unit

/**
 * This action only opens the picker and never resets the flag.
 */
internal class ShowTtlPickerOn(private val showTtlPicker: androidx.compose.runtime.MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showTtlPicker.value = true
    }
}
