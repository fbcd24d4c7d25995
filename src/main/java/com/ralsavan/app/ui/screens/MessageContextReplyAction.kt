/*
 * No-argument callback that passes onReply the reply reference given at construction, which may be
 * null.
 */
package com.ralsavan.app.ui.screens

import com.ralsavan.app.vault.ReplyRef

internal class MessageContextReplyAction(
    private val onReply: (ReplyRef?) -> Unit,
    private val replyRef: ReplyRef?
) : Function0<Unit> {
    override fun invoke() {
        onReply(replyRef)
    }
}
