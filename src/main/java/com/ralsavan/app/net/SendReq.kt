package com.ralsavan.app.net

import com.ralsavan.app.crypto.Envelope
import kotlinx.serialization.Serializable

/** Request to send `envelope` to `to`; `clientId` is optional and omitted when null. */
@Serializable
data class SendReq(
    val to: String,
    val envelope: Envelope,
    val clientId: String? = null,
)
