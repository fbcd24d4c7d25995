package com.ralsavan.app.calls

import kotlinx.serialization.Serializable

/**
 * Serializable `call-signal` envelope carrying an offer / answer / ICE
 * candidate or a call control message.
 */
@Serializable
data class CallSignalEnvelope(
    val kind: String = "call-signal",
    val signalType: String,
    val callId: String? = null,
    val sdp: SdpDescription? = null,
    val candidate: IceCandidateJson? = null,
    val callKind: String? = null,
    val reason: String? = null,
)
