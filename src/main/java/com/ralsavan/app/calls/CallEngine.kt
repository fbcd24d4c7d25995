/*
 * Runs a single call from start to end (idle, ringing out or in, connecting, in call, ended) and
 * publishes each change as a CallSnapshot through a state flow. Each public action and each
 * connection callback launches a coroutine on the given scope, which reads and updates the
 * engine's mutable fields. An outgoing call creates a connection, sends an offer, and applies the
 * answer that arrives through onSignal. An incoming offer is held until accept creates the
 * connection, applies the offer and sends an answer. Remote ICE candidates that arrive before the
 * remote description is set are queued until it is, and every ending goes through endCall, which
 * sets the ended latch.
 */
package com.ralsavan.app.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Per-call engine. WebRTC details are delegated to an injected [RtcConnection]. */
class CallEngine(
    val callId: String,
    private val peer: String?,
    private val rtcConfig: RelayIceConfig,
    private val rtcFactory: RtcConnectionFactory,
    private val sendSignal: (CallSignalEnvelope) -> Unit,
    private val scope: CoroutineScope,
    private val ringTimeoutMs: Long = RING_TIMEOUT_MS,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /**
         * Default for ringTimeoutMs: 35 seconds. It bounds both an unanswered outgoing call and an
         * unaccepted incoming one.
         */
        const val RING_TIMEOUT_MS = 35_000L
    }

    // Current call state. setState changes it and emits a snapshot; endCall writes ENDED directly
    // so that it can attach a reason.
    private var st: CallState = CallState.IDLE
    private var video: Boolean = false
    private var direction: String? = null
    private var muted = false
    private var cameraOn = true
    private var connected = false
    // Set once by markConnected. currentDuration measures from this value.
    private var connectedAt: Long? = null
    // Latch set by endCall. It is checked again after each suspending step, so work started before
    // the call ended stops there.
    private var ended = false

    private var conn: RtcConnection? = null
    // Set by handleIncomingOffer and consumed by accept.
    private var pendingOffer: SdpDescription? = null
    private val pendingRemoteIce = ArrayList<IceCandidateJson>()
    // False until a remote description has been applied. Until then, incoming candidates go to
    // pendingRemoteIce.
    private var remoteSet = false

    private var ringJob: Job? = null
    private var durationJob: Job? = null

    private val _state = MutableStateFlow(
        CallSnapshot(peer = peer)
    )
    val state: StateFlow<CallSnapshot> = _state.asStateFlow()

    // Connection callbacks are moved onto the scope so they run like the public actions. Local
    // candidates produced after the call ends are dropped.
    private val events = object : RtcEvents {
        override fun onLocalIce(candidate: IceCandidateJson) {
            scope.launch {
                if (!ended) send(
                    CallSignalEnvelope(signalType = "ice", callId = callId, candidate = candidate)
                )
            }
        }

        override fun onConnected() {
            scope.launch { markConnected() }
        }

        override fun onFailed() {
            scope.launch { onConnFailed() }
        }

        override fun onRemoteMedia() {
            scope.launch { emit() }
        }
    }

    // ---- public actions -----------------------------------------------------

    fun placeCall(video: Boolean) {
        scope.launch {
            // Only an idle engine can place a call, so a second placeCall, or one made while an
            // offer is ringing, does nothing.
            if (st != CallState.IDLE) return@launch
            this@CallEngine.video = video
            direction = "out"
            muted = false
            cameraOn = true
            setState(CallState.OUTGOING)
            // The ring timer starts before the connection exists, so it also covers connection
            // setup.
            startRingTimer()
            val c = rtcFactory.create(rtcConfig, events)
            conn = c
            if (!c.start(video)) {
                endCall("failed")
                return@launch
            }
            // A hangup or remote bye can end the call while start suspends. In that case no offer
            // is sent.
            if (ended) return@launch
            val offer = c.createOffer()
            if (offer == null) {
                endCall("failed")
                return@launch
            }
            if (ended) return@launch
            send(
                CallSignalEnvelope(
                    signalType = "offer",
                    callId = callId,
                    sdp = offer,
                    callKind = CallSignal.callKindFor(video)
                )
            )
            // setState published a snapshot before conn was assigned, so this emit is the first
            // one to include the connection.
            emit()
        }
    }

    fun accept() {
        scope.launch {
            if (st != CallState.INCOMING) return@launch
            clearRingTimer()
            setState(CallState.CONNECTING)
            val c = rtcFactory.create(rtcConfig, events)
            conn = c
            if (!c.start(video)) {
                // If start fails, the peer receives a "failed" bye before the call ends locally.
                send(CallSignalEnvelope(signalType = "bye", callId = callId, reason = "failed"))
                endCall("failed")
                return@launch
            }
            if (ended) return@launch
            val offer = pendingOffer
            pendingOffer = null
            if (offer == null) {
                endCall("failed")
                return@launch
            }
            if (!c.setRemote(offer)) {
                // onConnFailed sends the "failed" bye and then ends the call.
                onConnFailed()
                return@launch
            }
            // remoteSet is set before the flush, so candidates that arrive afterwards go straight
            // to the connection instead of the queue.
            remoteSet = true
            flushPendingIce(c)
            val answer = c.createAnswer()
            if (answer == null) {
                onConnFailed()
                return@launch
            }
            if (ended) return@launch
            send(CallSignalEnvelope(signalType = "answer", callId = callId, sdp = answer))
            emit()
        }
    }

    fun decline() {
        scope.launch {
            if (st != CallState.INCOMING) return@launch
            send(CallSignalEnvelope(signalType = "bye", callId = callId, reason = "declined"))
            endCall("declined")
        }
    }

    fun hangup() {
        scope.launch {
            if (st == CallState.IDLE || st == CallState.ENDED) return@launch
            // Hanging up while an incoming call is ringing counts as declining it.
            if (st == CallState.INCOMING) {
                send(CallSignalEnvelope(signalType = "bye", callId = callId, reason = "declined"))
                endCall("declined")
                return@launch
            }
            // Examples: any call that reached IN_CALL gives "completed". An outgoing call not yet
            // connected gives "cancelled". An accepted incoming call still in CONNECTING gives
            // "missed".
            val reason = if (connected) "completed" else if (direction == "out") "cancelled" else "missed"
            send(CallSignalEnvelope(signalType = "bye", callId = callId, reason = reason))
            endCall(reason)
        }
    }

    fun toggleMute() {
        scope.launch {
            // The flag flips even when there is no connection, and the snapshot reflects it.
            muted = !muted
            conn?.setMicMuted(muted)
            emit()
        }
    }

    fun toggleCamera() {
        scope.launch {
            cameraOn = !cameraOn
            conn?.setCameraEnabled(cameraOn)
            emit()
        }
    }

    fun switchCamera() {
        scope.launch {
            if (!video) return@launch
            conn?.switchCamera()
        }
    }

    fun onSignal(env: CallSignalEnvelope) {
        scope.launch {
            // Unknown signal types are ignored, and exceptions from the handlers are caught here
            // so they do not reach the scope.
            try {
                when (env.signalType) {
                    "offer" -> handleIncomingOffer(env)
                    "answer" -> handleAnswer(env)
                    "ice" -> env.candidate?.let { handleRemoteIce(it) }
                    "bye" -> handleRemoteBye(env)
                }
            } catch (_: Throwable) {
            }
        }
    }

    /** Hangs up an active call, otherwise just tears the engine down. */
    fun destroy() {
        scope.launch {
            // An active call sends the peer a "destroyed" bye but is recorded locally as
            // "cancelled". Otherwise the engine only releases its resources, and the state stays
            // unchanged.
            if (st != CallState.IDLE && st != CallState.ENDED) {
                send(CallSignalEnvelope(signalType = "bye", callId = callId, reason = "destroyed"))
                endCall("cancelled")
            } else {
                teardown()
            }
        }
    }

    // ---- internals ----------------------------------------------------------

    private fun handleIncomingOffer(env: CallSignalEnvelope) {
        // The busy bye carries this engine's own callId and leaves the current call untouched.
        if (st != CallState.IDLE) {
            // Already in a call: decline automatically.
            send(CallSignalEnvelope(signalType = "bye", callId = callId, reason = "busy"))
            return
        }
        video = CallSignal.isVideo(env.callKind)
        pendingOffer = env.sdp
        direction = "in"
        muted = false
        cameraOn = true
        setState(CallState.INCOMING)
        startRingTimer()
    }

    private suspend fun handleAnswer(env: CallSignalEnvelope) {
        // An answer that arrives with no connection, or after the call has ended, is ignored.
        val c = conn ?: return
        if (ended) return
        val sdp = env.sdp ?: return
        if (!c.setRemote(sdp)) {
            onConnFailed()
            return
        }
        remoteSet = true
        flushPendingIce(c)
        // Only OUTGOING moves to CONNECTING. If markConnected already ran, the state stays
        // IN_CALL.
        if (st == CallState.OUTGOING) setState(CallState.CONNECTING)
    }

    private suspend fun handleRemoteIce(cand: IceCandidateJson) {
        val c = conn
        // Candidates are queued while no connection exists (an incoming call not yet accepted) or
        // before the remote description is applied.
        if (c == null || !remoteSet) {
            pendingRemoteIce.add(cand)
            return
        }
        c.addRemoteIce(cand)
    }

    private suspend fun flushPendingIce(c: RtcConnection) {
        if (pendingRemoteIce.isEmpty()) return
        // The queue is copied and cleared before adding. A candidate that throws is skipped, and
        // the remaining ones are still added.
        val copy = ArrayList(pendingRemoteIce)
        pendingRemoteIce.clear()
        for (cand in copy) {
            try {
                c.addRemoteIce(cand)
            } catch (_: Throwable) {
            }
        }
    }

    private fun handleRemoteBye(env: CallSignalEnvelope) {
        if (st == CallState.ENDED || st == CallState.IDLE) return
        // Examples: while an incoming call rings, a bye with reason "cancelled" ends it as
        // "cancelled", and a bye with no reason ends it as "missed". On an outgoing call, a "busy"
        // bye gives "busy", and "declined" gives "cancelled".
        val reason = when {
            connected -> "completed"
            direction == "in" -> env.reason ?: "missed"
            env.reason == "busy" -> "busy"
            else -> "cancelled"
        }
        endCall(reason)
    }

    private fun onConnFailed() {
        if (ended || st == CallState.ENDED) return
        send(CallSignalEnvelope(signalType = "bye", callId = callId, reason = "failed"))
        endCall("failed")
    }

    private fun markConnected() {
        // Runs only once per call, and never after the call has ended.
        if (connected || ended || st == CallState.ENDED) return
        connected = true
        connectedAt = now()
        clearRingTimer()
        startDurationTimer()
        setState(CallState.IN_CALL)
    }

    private fun endCall(reason: String?) {
        // Safe to call more than once: only the first call takes effect. The snapshot is written
        // directly so it keeps the reason, and snapshot() drops the connection and the duration.
        if (ended || st == CallState.ENDED) return
        ended = true
        teardown()
        st = CallState.ENDED
        _state.value = snapshot(reason)
    }

    // Leaves st unchanged. Errors from close are swallowed so that the fields below are still
    // cleared.
    private fun teardown() {
        clearRingTimer()
        clearDurationTimer()
        val c = conn
        conn = null
        if (c != null) {
            try {
                c.close()
            } catch (_: Throwable) {
            }
        }
        pendingOffer = null
        pendingRemoteIce.clear()
    }

    private fun startRingTimer() {
        clearRingTimer()
        ringJob = scope.launch {
            delay(ringTimeoutMs)
            if (ended || st == CallState.ENDED) return@launch
            // A null direction is treated as outgoing. On timeout, an outgoing call sends a
            // "cancelled" bye but ends locally as "no_answer", while an incoming call uses
            // "missed" for both. For outgoing calls only markConnected clears this timer, so it
            // also bounds the time from answer to connection.
            if ((direction ?: "out") == "out") {
                send(CallSignalEnvelope(signalType = "bye", callId = callId, reason = "cancelled"))
                endCall("no_answer")
            } else {
                send(CallSignalEnvelope(signalType = "bye", callId = callId, reason = "missed"))
                endCall("missed")
            }
        }
    }

    private fun clearRingTimer() {
        ringJob?.cancel()
        ringJob = null
    }

    private fun startDurationTimer() {
        durationJob?.cancel()
        // Emits once per second so that durationSec in the snapshot keeps advancing.
        durationJob = scope.launch {
            while (isActive) {
                delay(1000)
                if (ended) break
                emit()
            }
        }
    }

    private fun clearDurationTimer() {
        durationJob?.cancel()
        durationJob = null
    }

    private fun setState(next: CallState) {
        st = next
        emit()
    }

    // The end reason is only kept once the call has ended.
    private fun emit() {
        val reason = _state.value.reason
        // Before the end, the reason is always null. After the end, the reason set by endCall is
        // carried forward.
        _state.value = snapshot(if (st != CallState.ENDED) null else reason)
    }

    // Builds the snapshot from the current fields. Once the call has ended, the connection is
    // hidden.
    private fun snapshot(reason: String? = null): CallSnapshot = CallSnapshot(
        state = st,
        video = video,
        direction = direction,
        peer = peer,
        muted = muted,
        cameraOn = cameraOn,
        durationSec = currentDuration(),
        reason = reason,
        connection = if (st == CallState.ENDED) null else conn,
    )

    private fun currentDuration(): Int? {
        if (st == CallState.ENDED) return null
        val at = connectedAt
        if (!connected || at == null) return null
        // Example: connectedAt of 10_000 and now of 12_999 give 2 seconds. maxOf keeps the result
        // at 0 if the clock moves backwards.
        return maxOf(0, ((now() - at) / 1000).toInt())
    }

    private fun send(env: CallSignalEnvelope) {
        try {
            // Errors from the signalling callback are swallowed, so a failed send is not reported
            // to the caller.
            sendSignal(env)
        } catch (_: Throwable) {
        }
    }
}
