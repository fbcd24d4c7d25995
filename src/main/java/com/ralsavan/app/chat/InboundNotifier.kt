package com.ralsavan.app.chat

/** Hook notified about an inbound message. */
interface InboundNotifier {
    /** Called for an inbound message; [peer] is its sender. */
    fun onInbound(peer: String)
}
