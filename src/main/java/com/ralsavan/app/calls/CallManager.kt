package com.ralsavan.app.calls

import android.content.Context
import com.ralsavan.app.chat.SyncOrchestrator
import com.ralsavan.app.crypto.E2ee
import com.ralsavan.app.crypto.Envelope
import com.ralsavan.app.net.ApiClient
import com.ralsavan.app.net.WsClient
import com.ralsavan.app.notify.CallNotifier
import com.ralsavan.app.vault.CallRecord
import com.ralsavan.app.vault.Session
import com.ralsavan.app.vault.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * The app's one phone line: at most one call at a time, each run by its own [CallEngine] (one per
 * call id). [state] mirrors the current call's snapshot and is IDLE when there is none; CallOverlay
 * draws it over every screen. A finished call stays in [state] as ENDED until [dismiss].
 *
 * Signalling is end to end encrypted: every [CallSignalEnvelope] is sealed to the peer with [E2ee]
 * and sent as a socket `signal` frame on the live socket the callers hand in; the peer's signals
 * arrive already opened, through SyncOrchestrator's call handler, at [onIncomingSignal].
 * [sync] is that inbound side (ConnectionManager registers the handler on it); nothing outbound
 * goes through it.
 */
class CallManager(
    private val api: ApiClient,
    private val sync: SyncOrchestrator,
    private val vault: Vault,
    private val callNotifier: CallNotifier,
) {
    /**
     * One worker at a time: CallEngine keeps its state in plain fields, and every engine, its
     * callbacks and this class's bookkeeping run here in submission order.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    private val _state = MutableStateFlow(CallSnapshot())
    val state: StateFlow<CallSnapshot> = _state.asStateFlow()

    /** The call shown in [state], kept after it ends until [dismiss]. Touched only on [scope]. */
    private var current: Call? = null

    /** Held while a new call is being set up (key, TURN), so two new calls can't both start. */
    private val starting = Mutex()

    /**
     * Signals that overtook their call's offer (the socket's frames are opened concurrently), by
     * call id with their sender; replayed into the engine right after the offer.
     */
    private val early = LinkedHashMap<String, MutableList<Pair<String, CallSignalEnvelope>>>()

    private val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }

    private class Call(
        val callId: String,
        val session: Session,
        val peer: String,
        val peerKey: String,
        val direction: String,
        @Volatile var ws: WsClient?,
    ) {
        val startedAt = System.currentTimeMillis()
        var connectedAt: Long? = null
        var ended = false
        var notified = false
        lateinit var engine: CallEngine
        var watcher: Job? = null
    }

    // ---- public actions -----------------------------------------------------

    /** Calls [peer]; ignored while another call is live. [ws] is the live relay socket, if any. */
    fun placeCall(context: Context, session: Session, peer: String, video: Boolean, token: String, ws: WsClient?) {
        val appContext = context.applicationContext
        scope.launch {
            starting.withLock {
                val prev = current
                if (prev != null && !prev.ended) return@withLock
                drop(prev)
                val key = peerKey(session, peer, token)
                val turn = api.getTurn(token).valueOrNull()
                if (key == null || turn == null || ws == null) {
                    // Without the peer's key, the TURN settings or a socket nothing can reach the
                    // peer: the call shows as unavailable and is logged as failed.
                    _state.value = CallSnapshot(state = CallState.ENDED, video = video, direction = "out", peer = peer, reason = "failed")
                    record(session, CallRecord(peer = peer, direction = "out", status = "failed", startedAt = System.currentTimeMillis()))
                    return@withLock
                }
                val call = start(appContext, CallSignal.newCallId(), session, peer, key, "out", ws, turn)
                call.engine.placeCall(video)
            }
        }
    }

    /** A call signal opened from [peer]: drives the current call, or rings for a new offer. */
    fun onIncomingSignal(context: Context, session: Session, peer: String, env: CallSignalEnvelope, token: String, ws: WsClient?) {
        val appContext = context.applicationContext
        scope.launch {
            val callId = env.callId ?: return@launch
            if (routeToCurrent(env, ws)) return@launch
            if (env.signalType != "offer") {
                early.getOrPut(callId) { ArrayList() }.add(peer to env)
                return@launch
            }
            starting.withLock {
                // The call may have been set up while this waited for the lock.
                if (routeToCurrent(env, ws)) return@withLock
                val prev = current
                if (prev != null && !prev.ended) {
                    // Already in a call: the second caller hears busy; it is logged as missed.
                    early.remove(callId)
                    replyBusy(session, peer, callId, token, ws)
                    record(session, CallRecord(peer = peer, direction = "in", status = "missed", startedAt = System.currentTimeMillis()))
                    return@withLock
                }
                // Without the caller's key nothing can be answered; the offer is dropped.
                val key = peerKey(session, peer, token) ?: return@withLock
                // A failed TURN fetch still rings; the connection then has no relay to use.
                val turn = api.getTurn(token).valueOrNull() ?: RelayIceConfig(emptyList())
                drop(prev)
                val call = start(appContext, callId, session, peer, key, "in", ws, turn)
                call.engine.onSignal(env)
                early.remove(callId)?.forEach { (from, e) -> if (from == peer) call.engine.onSignal(e) }
            }
        }
    }

    fun accept() = onLive { it.engine.accept() }

    fun decline() = onLive { it.engine.decline() }

    fun hangup() = onLive { it.engine.hangup() }

    fun toggleMute() = onLive { it.engine.toggleMute() }

    fun toggleCamera() = onLive { it.engine.toggleCamera() }

    fun switchCamera() = onLive { it.engine.switchCamera() }

    /** Clears a finished call from [state] (back to IDLE); a live call is never dismissed. */
    fun dismiss() {
        scope.launch {
            val call = current
            if (call != null && !call.ended) return@launch
            drop(call)
            _state.value = CallSnapshot()
        }
    }

    // ---- internals ----------------------------------------------------------

    private fun onLive(action: (Call) -> Unit) {
        scope.launch {
            val call = current ?: return@launch
            if (!call.ended) action(call)
        }
    }

    /** Hands [env] to the current call when it belongs to it; false when it does not. */
    private fun routeToCurrent(env: CallSignalEnvelope, ws: WsClient?): Boolean {
        val call = current ?: return false
        if (call.callId != env.callId) return false
        // Later signals of this call leave on the socket that brought this one (after a reconnect).
        if (ws != null) call.ws = ws
        call.engine.onSignal(env)
        return true
    }

    private fun start(
        context: Context,
        callId: String,
        session: Session,
        peer: String,
        peerKey: String,
        direction: String,
        ws: WsClient?,
        turn: RelayIceConfig,
    ): Call {
        val call = Call(callId, session, peer, peerKey, direction, ws)
        call.engine = CallEngine(
            callId = callId,
            peer = peer,
            rtcConfig = turn,
            rtcFactory = WebRtcConnection.Factory(context),
            sendSignal = { env -> send(call, env) },
            scope = scope,
        )
        current = call
        call.watcher = scope.launch { call.engine.state.collect { onSnapshot(call, it) } }
        return call
    }

    private fun onSnapshot(call: Call, snap: CallSnapshot) {
        if (current !== call) return
        _state.value = snap
        if (snap.state == CallState.IN_CALL && call.connectedAt == null) call.connectedAt = System.currentTimeMillis()
        // The notification lives exactly as long as the ringing.
        val ringing = snap.state == CallState.INCOMING
        if (ringing && !call.notified) {
            call.notified = true
            callNotifier.showIncoming(call.peer)
        } else if (!ringing && call.notified) {
            call.notified = false
            callNotifier.cancel()
        }
        if (snap.state == CallState.ENDED && !call.ended) {
            call.ended = true
            val duration = call.connectedAt?.let { System.currentTimeMillis() - it } ?: 0L
            record(
                call.session,
                CallRecord(
                    peer = call.peer,
                    direction = snap.direction ?: call.direction,
                    status = snap.reason ?: "completed",
                    startedAt = call.startedAt,
                    durationMs = duration,
                ),
            )
        }
    }

    /** Forgets a finished call: its snapshot watcher stops and it is no longer current. */
    private fun drop(call: Call?) {
        if (call == null) return
        call.watcher?.cancel()
        if (call.notified) {
            call.notified = false
            callNotifier.cancel()
        }
        if (current === call) current = null
    }

    private fun record(session: Session, record: CallRecord) {
        scope.launch { runCatching { vault.appendCall(session, record) } }
    }

    /** The peer's public key: the stored contact, else looked up on the relay and kept. */
    private suspend fun peerKey(session: Session, peer: String, token: String): String? {
        vault.getContact(session, peer)?.let { return it }
        val key = api.lookupUser(token, peer).valueOrNull() ?: return null
        runCatching {
            vault.setContact(session, peer, key)
            vault.reseal(session)
        }
        return key
    }

    private suspend fun replyBusy(session: Session, peer: String, callId: String, token: String, ws: WsClient?) {
        val socket = ws ?: return
        val key = peerKey(session, peer, token) ?: return
        val busy = CallSignalEnvelope(signalType = "bye", callId = callId, reason = "busy")
        runCatching { seal(session, key, busy)?.let { socket.sendSignal(peer, it) } }
    }

    /** CallEngine's sendSignal: seal to the peer and send as a socket `signal` frame. */
    private fun send(call: Call, env: CallSignalEnvelope) {
        val socket = call.ws ?: return
        val sealed = seal(call.session, call.peerKey, env) ?: return
        socket.sendSignal(call.peer, sealed)
    }

    private fun seal(session: Session, peerKey: String, env: CallSignalEnvelope): Envelope? {
        val me = vault.getIdentity(session) ?: return null
        val plain = json.encodeToString(CallSignalEnvelope.serializer(), env).toByteArray(Charsets.UTF_8)
        return E2ee.encryptFor(me.privateJwk, me.publicB64, peerKey, plain)
    }
}
