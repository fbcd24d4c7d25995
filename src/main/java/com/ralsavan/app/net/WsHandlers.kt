/*
 * Defines one callback per socket event kind; every parameter except the timestamps, the receipt
 * ids list and the ok flag is nullable.
 */
package com.ralsavan.app.net

import com.ralsavan.app.crypto.Envelope

/** Callbacks for socket events. */
interface WsHandlers {
    fun onReady()
    fun onMessage(from: String?, envelope: Envelope?, id: String?, ts: Long)
    fun onReceipt(kind: String?, ids: List<String>, by: String?, ts: Long)
    fun onSignal(from: String?, envelope: Envelope?, ts: Long)
    fun onAck(clientId: String?, id: String?, ok: Boolean, error: String?, ts: Long)
    fun onError()
    fun onClose()
}
