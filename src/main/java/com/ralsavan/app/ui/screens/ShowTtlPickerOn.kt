package com.ralsavan.app.ui.screens

import kotlin.Unit
import kotlin.jvm.functions.Function0

/**
 * This action only opens the picker and never resets the flag.
 */
internal class ShowTtlPickerOn(private val showTtlPicker: androidx.compose.runtime.MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showTtlPicker.value = true
    }
}
