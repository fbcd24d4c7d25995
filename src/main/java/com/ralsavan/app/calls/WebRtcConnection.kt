/*
 * Wraps one WebRTC call leg behind RtcConnection. start builds a relay-only peer connection from
 * the shared WebRtc factory, adds a local audio track and, if asked, a camera video track.
 * createOffer, createAnswer and setRemote turn the library's SdpObserver callbacks into suspend
 * results; they return null or false until start has set pc. The observer passes local ICE
 * candidates, connection state and remote tracks to events. Renderers and video tracks can arrive
 * in either order, since each side hooks up the other if it already exists. close releases
 * everything once.
 */
package com.ralsavan.app.calls

import android.content.Context

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** [RtcConnection] backed by WebRTC: relay-only ICE, one local audio track and an optional
 *  front-camera video track. */
class WebRtcConnection(
    private val context: Context,
    private val config: RelayIceConfig,
    private val events: RtcEvents,
) : RtcConnection {

    /**
     * Null until start creates the peer, and again after close; methods that need it then return
     * null or false, or do nothing.
     */
    private var pc: PeerConnection? = null
    private var localVideoTrack: VideoTrack? = null
    /**
     * Written from observer callbacks and read by the attach and detach methods, hence volatile.
     */
    @Volatile private var remoteVideoTrack: VideoTrack? = null
    private var localRenderer: SurfaceViewRenderer? = null
    @Volatile private var remoteRenderer: SurfaceViewRenderer? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    /**
     * Makes close run only once and stops renderers from being attached after teardown.
     */
    @Volatile private var closed = false

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            events.onLocalIce(IceCandidateJson(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex))
        }
        // onTrack and onAddTrack can both report the same receiver, so captureRemote, and with it
        // onRemoteMedia, may run more than once per track.
        override fun onTrack(transceiver: RtpTransceiver) {
            captureRemote(transceiver.receiver?.track())
        }
        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) {
            captureRemote(receiver.track())
        }
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        // Only CONNECTED and FAILED reach events; every other state, including DISCONNECTED and
        // CLOSED, is ignored here.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> events.onConnected()
                PeerConnection.PeerConnectionState.FAILED    -> events.onFailed()
                else -> Unit
            }
        }
        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) = Unit
        override fun onDataChannel(dataChannel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    /**
     * A remote renderer attached before the track arrived gets the track now. Audio tracks skip
     * the sink step but still trigger onRemoteMedia.
     */
    private fun captureRemote(track: MediaStreamTrack?) {
        if (track is VideoTrack) {
            remoteVideoTrack = track
            remoteRenderer?.let { runCatching { track.addSink(it) } }
        }
        events.onRemoteMedia()
    }

    /**
     * Any exception, such as no camera, closes the whole connection, audio included, and returns
     * false. A null peer returns false before anything is allocated, so close is not needed there.
     */
    override suspend fun start(video: Boolean): Boolean = runCatching {
        val factory = WebRtc.factory
        val peer = factory.createPeerConnection(buildRtcConfiguration(), observer) ?: return false
        pc = peer
        // Audio track.
        val src = factory.createAudioSource(MediaConstraints())
        val track = factory.createAudioTrack(AUDIO_TRACK_ID, src)
        track.setEnabled(true)
        peer.addTrack(track, listOf(STREAM_ID))
        audioSource = src
        localAudioTrack = track

        if (video) startCamera(peer)
        true
    }.getOrElse {
        close()
        false
    }

    private fun buildRtcConfiguration(): PeerConnection.RTCConfiguration {
        // Servers with an empty URL list are dropped instead of being passed to the builder.
        val servers = config.iceServers.mapNotNull { s ->
            if (s.urls.isEmpty()) null
            else PeerConnection.IceServer.builder(s.urls).setUsername(s.username).setPassword(s.credential).createIceServer()
        }
        val cfg = PeerConnection.RTCConfiguration(servers)
        // With RELAY, only TURN relay candidates are gathered, so no host or server-reflexive
        // addresses reach the other side.
        cfg.iceTransportsType = PeerConnection.IceTransportsType.RELAY
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        // Keeps gathering after the first pass, puts all media on one bundled transport and needs
        // RTCP on the same port as RTP.
        cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        return cfg
    }

    private fun startCamera(peer: PeerConnection) {
        val enumerator = Camera2Enumerator(context)
        // The first front-facing camera wins, else the first camera of any kind; with no cameras
        // the throw makes start fail.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
            ?: throw IllegalStateException("no-camera")
        val cap = enumerator.createCapturer(name, null)
        val helper = SurfaceTextureHelper.create(CAPTURE_THREAD, WebRtc.eglBase.eglBaseContext)
        val vs = WebRtc.factory.createVideoSource(false)
        cap.initialize(helper, context, vs.capturerObserver)
        // Asks for 1280×720 at 30 fps; the capturer may deliver a different format.
        cap.startCapture(CAPTURE_W, CAPTURE_H, CAPTURE_FPS)
        val vt = WebRtc.factory.createVideoTrack(VIDEO_TRACK_ID, vs)
        vt.setEnabled(true)
        peer.addTrack(vt, listOf(STREAM_ID))
        capturer = cap
        surfaceHelper = helper
        videoSource = vs
        localVideoTrack = vt
        // A local renderer attached before the camera started is hooked up here.
        localRenderer?.let { runCatching { vt.addSink(it) } }
    }

    override suspend fun createOffer(): SdpDescription? = createLocalSdp(offer = true)
    override suspend fun createAnswer(): SdpDescription? = createLocalSdp(offer = false)

    /**
     * Two steps: create the SDP, then apply it as the local description. The coroutine resumes
     * only after both succeed, so a returned description is already in effect. A failure at either
     * step gives null.
     */
    private suspend fun createLocalSdp(offer: Boolean): SdpDescription? {
        val peer = pc ?: return null
        return suspendCancellableCoroutine { cont ->
            val observer = object : SdpObserver {
                override fun onCreateSuccess(desc: SessionDescription) {
                    peer.setLocalDescription(object : SdpObserver {
                        override fun onCreateSuccess(d: SessionDescription?) = Unit
                        override fun onSetSuccess() {
                            // isActive stops a cancelled or already-resumed continuation from
                            // being resumed again.
                            if (cont.isActive) cont.resume(SdpDescription(desc.type.canonicalForm(), desc.description))
                        }
                        override fun onCreateFailure(error: String?) = Unit
                        override fun onSetFailure(error: String?) { if (cont.isActive) cont.resume(null) }
                    }, desc)
                }
                override fun onCreateFailure(error: String?) { if (cont.isActive) cont.resume(null) }
                override fun onSetSuccess() = Unit
                override fun onSetFailure(error: String?) = Unit
            }
            val constraints = MediaConstraints()
            if (offer) peer.createOffer(observer, constraints) else peer.createAnswer(observer, constraints)
        }
    }

    override suspend fun setRemote(sdp: SdpDescription): Boolean {
        val peer = pc ?: return false
        // An unknown type string falls back to OFFER: "answer" becomes ANSWER, but "bogus" becomes
        // OFFER.
        val type = runCatching { SessionDescription.Type.fromCanonicalForm(sdp.type) }
            .getOrDefault(SessionDescription.Type.OFFER)
        return suspendCancellableCoroutine { cont ->
            peer.setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription?) = Unit
                // Resumes true only after the library accepts the remote description, false when
                // it rejects it.
                override fun onSetSuccess() { if (cont.isActive) cont.resume(true) }
                override fun onCreateFailure(error: String?) = Unit
                override fun onSetFailure(error: String?) { if (cont.isActive) cont.resume(false) }
            }, SessionDescription(type, sdp.sdp))
        }
    }

    override suspend fun addRemoteIce(candidate: IceCandidateJson) {
        // A missing m-line index is sent as 0. Errors from the call are swallowed.
        pc?.let { runCatching { it.addIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex ?: 0, candidate.candidate)) } }
    }

    override fun setCameraEnabled(on: Boolean) {
        runCatching { localVideoTrack?.setEnabled(on) }
    }

    /**
     * Muting disables the track without removing it, so unmuting needs no renegotiation.
     */
    override fun setMicMuted(muted: Boolean) {
        runCatching { localAudioTrack?.setEnabled(!muted) }
    }

    override suspend fun switchCamera() {
        runCatching { capturer?.switchCamera(null) }
    }

    /**
     * Replaces any earlier renderer. If the camera has not started yet, startCamera adds this view
     * when it creates the track.
     */
    fun attachLocalSink(view: SurfaceViewRenderer) {
        if (closed) return
        localRenderer?.let { runCatching { localVideoTrack?.removeSink(it) } }
        localRenderer = view
        runCatching { localVideoTrack?.addSink(view) }
    }

    /**
     * Same swap for the remote view; captureRemote adds the view when a later remote video track
     * arrives.
     */
    fun attachRemoteSink(view: SurfaceViewRenderer) {
        if (closed) return
        remoteRenderer?.let { runCatching { remoteVideoTrack?.removeSink(it) } }
        remoteRenderer = view
        runCatching { remoteVideoTrack?.addSink(view) }
    }

    /**
     * Unhooks the views but keeps tracks and capture running, so renderers can be attached again
     * while the call goes on.
     */
    fun detachSinks() {
        localRenderer?.let { runCatching { localVideoTrack?.removeSink(it) } }
        remoteRenderer?.let { runCatching { remoteVideoTrack?.removeSink(it) } }
        localRenderer = null
        remoteRenderer = null
    }

    /**
     * Each release sits in its own runCatching, so one failure does not skip the rest. Capture
     * stops before the capturer and texture helper are disposed, tracks go before their sources,
     * and the peer is closed before it is disposed.
     */
    override fun close() {
        if (closed) return
        closed = true
        detachSinks()
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        runCatching { surfaceHelper?.dispose() }
        runCatching { localVideoTrack?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { localAudioTrack?.dispose() }
        runCatching { audioSource?.dispose() }
        runCatching { pc?.close() }
        runCatching { pc?.dispose() }
        capturer = null
        surfaceHelper = null
        localVideoTrack = null
        videoSource = null
        localAudioTrack = null
        audioSource = null
        remoteVideoTrack = null
        pc = null
    }

    /**
     * Makes sure the shared WebRTC setup is initialised before building a connection, and hands
     * over the application context instead of the caller's.
     */
    class Factory(private val context: Context) : RtcConnectionFactory {
        override fun create(config: RelayIceConfig, events: RtcEvents): RtcConnection {
            WebRtc.ensureInit(context)
            return WebRtcConnection(context.applicationContext, config, events)
        }
    }

    /**
     * The three ID constants name the local tracks and the stream added in start and startCamera.
     * The capture constants set the size and frame rate requested from the camera.
     */
    private companion object {
        const val CAPTURE_THREAD = "WocCaptureThread"
        const val AUDIO_TRACK_ID = "wolf-audio"
        const val VIDEO_TRACK_ID = "wolf-video"
        const val STREAM_ID = "wolf-stream"
        const val CAPTURE_W = 1280
        const val CAPTURE_H = 720
        const val CAPTURE_FPS = 30
    }
}
