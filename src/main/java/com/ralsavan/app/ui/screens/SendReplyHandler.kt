package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralsavan.app.vault.ReplyRef

/**
 * Send the current message.
 * Pick up the current reply-to draft (null = normal send), then clear both
 * the text draft and the reply draft before dispatching.
 */
internal fun sendReplyHandler(
    vm: ThreadViewModel,
    draft: MutableState<String>,
    replyDraft: MutableState<ReplyRef?>,
): (Boolean) -> Unit = { deleteAfterRead ->
    val text = draft.value
    val replyTo = replyDraft.value
    draft.value = ""
    replyDraft.value = null
    vm.send(text, deleteAfterRead, replyTo)
}
