package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/** Updates the text draft with the entered text. */
internal fun updateDraftAction(draft: MutableState<String>): (String) -> Unit = {
    draft.value = it
}
