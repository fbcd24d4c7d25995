package com.ralsavan.app.calls

interface RtcEvents {
    /**
     * Each local candidate should reach the peer, which applies it with addRemoteIce.
     */
    fun onLocalIce(candidate: IceCandidateJson)
    fun onRemoteMedia()  // an audio/video track arrived
    fun onConnected()
    fun onFailed()
}
