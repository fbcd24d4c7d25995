package com.ralsavan.app.calls

/** ICE servers handed to a new peer connection. */
data class RelayIceConfig(
    val iceServers: List<TurnServer>,
)
