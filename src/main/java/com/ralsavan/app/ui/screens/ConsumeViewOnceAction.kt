/*
 * Message callback that hands only the message's id to the view model's consumeViewOnce.
 */
package com.ralsavan.app.ui.screens

import com.ralsavan.app.vault.Message

internal class ConsumeViewOnceAction(
    private val vm: ThreadViewModel
) : Function1<Message, Unit> {
    override fun invoke(msg: Message) { vm.consumeViewOnce(msg.id) }
}
