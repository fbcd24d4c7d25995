package com.ralsavan.app.ui.screens

import kotlin.Unit

internal class ConsumeViewOnceAction(
    private val vm: com.ralsavan.app.ui.screens.ThreadViewModel
) : Function1<com.ralsavan.app.vault.Message, Unit> {
    /**
     * Only the message id is passed to consumeViewOnce.
     */
    override fun invoke(msg: com.ralsavan.app.vault.Message) { vm.consumeViewOnce(msg.id) }
}
