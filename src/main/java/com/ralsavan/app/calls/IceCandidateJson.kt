package com.ralsavan.app.calls

import kotlinx.serialization.Serializable

/** The relevant slice of a W3C RTCIceCandidateInit. */
@Serializable
data class IceCandidateJson(
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
    val usernameFragment: String? = null,
)
