/*
 * Holds a session description's type and SDP text, serializable with kotlinx.serialization.
 */
package com.ralsavan.app.calls

import kotlinx.serialization.Serializable

@Serializable
data class SdpDescription(val type: String, val sdp: String)
