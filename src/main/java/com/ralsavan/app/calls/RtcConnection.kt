package com.ralsavan.app.calls

/** A live peer connection. [start] registers local media tracks; the two create* calls
 *  produce SDP to send to the peer, [setRemote] applies the peer's SDP. */
interface RtcConnection {
    /** Attach local audio (and video, if [video]) tracks. */
    suspend fun start(video: Boolean): Boolean
    /**
     * Per SDP offer/answer, the calling side creates the offer and the answering side creates the
     * answer.
     */
    suspend fun createOffer(): SdpDescription?
    suspend fun createAnswer(): SdpDescription?
    suspend fun setRemote(sdp: SdpDescription): Boolean
    /**
     * Applies one candidate received from the peer.
     */
    suspend fun addRemoteIce(candidate: IceCandidateJson)
    fun setMicMuted(muted: Boolean)
    /** Enable/disable the local camera. */
    fun setCameraEnabled(on: Boolean)
    /** Flip between the front and back cameras. */
    suspend fun switchCamera()
    fun close()
}
