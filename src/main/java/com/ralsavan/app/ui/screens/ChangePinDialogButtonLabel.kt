package com.ralsavan.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralsavan.app.ui.theme.WocColors

/** Label of the change-PIN confirm button; shows a progress text while the change is busy. */
internal class ChangePinDialogButtonLabel(
    private val busy: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading busy.value here makes the label recompose when busy changes; the scope is
        // unused.
        Text(
            text = if (busy.value) "Saving\u2026" else "Change",
            color = WocColors.accent,
        )
    }
}
