package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralsavan.app.vault.ReplyRef

/** Clears the reply draft. */
internal fun clearReplyDraftAction(replyDraft: MutableState<ReplyRef?>): () -> Unit = {
    replyDraft.value = null
}
