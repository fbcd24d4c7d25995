package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState

/** Hides the copy notice. */
internal fun hideCopiedNoticeAction(copiedNotice: MutableState<Boolean>): () -> Unit = {
    copiedNotice.value = false
}
