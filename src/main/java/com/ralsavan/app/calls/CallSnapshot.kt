/*
 * Immutable value holding one call's state; defaults describe an idle audio call with no peer or
 * connection.
 */
package com.ralsavan.app.calls

data class CallSnapshot(
    val state: CallState = CallState.IDLE,
    val video: Boolean = false,
    val direction: String? = null,
    val peer: String? = null,
    val muted: Boolean = false,
    val cameraOn: Boolean = true,
    val durationSec: Int? = null,
    val reason: String? = null,
    val connection: RtcConnection? = null,
)
