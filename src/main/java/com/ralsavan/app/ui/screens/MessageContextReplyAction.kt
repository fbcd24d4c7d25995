package com.ralsavan.app.ui.screens

import kotlin.Unit

/**
 * Forwards the captured reply reference, which may be null, to onReply.
 */
internal class MessageContextReplyAction(
    private val onReply: (com.ralsavan.app.vault.ReplyRef?) -> Unit,
    private val replyRef: com.ralsavan.app.vault.ReplyRef?
) : Function0<Unit> {
    override fun invoke() {
        onReply(replyRef)
    }
}
