/*
 * Keeps one authenticated relay WebSocket open while an unlocked session has an identity and a
 * server token, and turns its callbacks into SyncOrchestrator work on a background scope.
 * onActivated or connect opens the socket, and a close or error schedules a delayed reopen. The
 * gen counter decides which socket's callbacks may still trigger a reconnect, and shutdown or
 * onServiceDestroyed stops them by bumping it. Every handled event that may change stored state
 * emits on changes, so observers know to reload.
 */
package com.ralsavan.app.service

import android.content.Context
import android.content.Intent
import com.ralsavan.app.calls.CallManager
import com.ralsavan.app.chat.SyncOrchestrator
import com.ralsavan.app.crypto.Envelope
import com.ralsavan.app.net.WsClient
import com.ralsavan.app.net.WsHandlers
import com.ralsavan.app.notify.WocNotifier
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.vault.Session
import com.ralsavan.app.vault.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * The relay connection lifecycle. Owns the WsClient + reconnect loop, drives the foreground
 * WocConnectionService, forwards events into the SyncOrchestrator, bumps [changes] for
 * observers, and wires the [CallManager] into the relay
 * (SyncOrchestrator.setCallHandler -> CallManager.onIncomingSignal) with the live ws.
 */
class ConnectionManager(
    private val appContext: Context,
    private val base: String,
    private val okhttp: OkHttpClient,
    private val json: Json,
    private val vault: Vault,
    internal val sync: SyncOrchestrator,
    private val callManager: CallManager,
    private val notifier: WocNotifier,
) {
    /**
     * SupervisorJob keeps one failed event coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Read at call time by handlers and the call handler, so work started on an old socket sends
     * through whichever socket is live then.
     */
    @Volatile
    private var ws: WsClient? = null
    /**
     * Incremented on every open, service destroy and shutdown; each socket's handlers capture the
     * value current when it opened.
     */
    @Volatile
    private var gen = 0
    /**
     * Only connect and onActivated set this, and only shutdown clears it.
     */
    @Volatile
    private var running = false
    @Volatile
    private var token: String? = null

    /**
     * The emitted values carry no data, so extra slots only absorb bursts; tryEmit never suspends
     * and drops the signal if a slow collector leaves the buffer full.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()

    private fun emitChange() {
        runCatching { _changes.tryEmit(Unit) }
    }

    /** WebSocket event callbacks -> SyncOrchestrator. [myGen] ties reconnects to this socket. */
    private fun handlers(token: String, myGen: Int): WsHandlers = object : WsHandlers {
        // Runs in order: replay the outbox first, then flush the owed read receipts, then emit one
        // change.
        override fun onReady() {
            val s = SessionHolder.session ?: return
            if (vault.getIdentity(s) == null) return
            scope.launch {
                runCatching { sync.replayOutbox(s, ws) }
                runCatching { sync.flushOwedReads(s, token, ws) }
                emitChange()
            }
        }
        // With no unlocked identity the message cannot be processed here, so only a generic
        // notification is shown.
        override fun onMessage(from: String?, envelope: Envelope?, id: String?, ts: Long) {
            val s = SessionHolder.session
            if (s == null || vault.getIdentity(s) == null) {
                notifier.notifyBackgroundMessage()
                return
            }
            scope.launch {
                runCatching { sync.receiveEnvelope(s, from, envelope, id, ts, token, ws) { emitChange() } }
                emitChange()
            }
        }
        override fun onSignal(from: String?, envelope: Envelope?, ts: Long) {
            val s = SessionHolder.session ?: return
            if (vault.getIdentity(s) == null) return
            scope.launch {
                runCatching { sync.receiveSignal(s, from, envelope, ts, token) }
            }
        }
        // Unlike the message and signal paths, receipts and acks need only a session, not an
        // identity.
        override fun onReceipt(kind: String?, ids: List<String>, by: String?, ts: Long) {
            val s = SessionHolder.session ?: return
            scope.launch {
                runCatching { sync.applyReceipt(s, kind, ids, by) { emitChange() } }
            }
        }
        override fun onAck(clientId: String?, id: String?, ok: Boolean, error: String?, ts: Long) {
            val s = SessionHolder.session ?: return
            scope.launch {
                runCatching { sync.onAckDelivered(s, clientId, id, ok, error) }
                emitChange()
            }
        }
        override fun onClose() = scheduleReconnect(myGen)
        override fun onError() = scheduleReconnect(myGen)
    }

    /**
     * Callers must clear ws first, or this returns without opening anything.
     */
    private fun openSocket() {
        if (ws != null) return
        val tok = token ?: return  // no-op without a token
        gen += 1
        val myGen = gen
        val w = WsClient(base, tok, okhttp, handlers(tok, myGen), json)
        ws = w
        runCatching { w.connect() }
    }

    /** Wire the call signalling into the relay by resolving, at dispatch time, the CURRENT
     *  session + server token + live ws. */
    private fun registerCallHandler() {
        // The lambda resolves session, token and ws each time a signal arrives, so it stays valid
        // across reconnects without being registered again.
        runCatching {
            sync.setCallHandler { peer, env ->
                val s = SessionHolder.session ?: return@setCallHandler
                callManager.onIncomingSignal(appContext, s, peer, env, token ?: "", ws)
            }
        }
    }

    /**
     * Closing the old socket first lets its close callback fire, but openSocket raises gen, so
     * that callback's reconnect is ignored.
     */
    private fun reopenSocket() {
        runCatching { ws?.close() }
        ws = null
        openSocket()
    }

    /**
     * Example: the gen-3 socket errors; after 3000 ms, if gen is still 3, ws is cleared and a
     * gen-4 socket opens. If onActivated had already opened gen 4, nothing happens.
     */
    private fun scheduleReconnect(deadGen: Int) {
        if (!running) return
        scope.launch {
            delay(RECONNECT_DELAY_MS)
            if (running && gen == deadGen) { ws = null; openSocket() }
        }
    }

    /** Start the relay connection with the current token, if there is one. */
    fun connect() {
        if (token == null) return
        running = true
        registerCallHandler()
        openSocket()
    }

    fun hasPendingConnection(): Boolean = token != null

    /**
     * ConnectionGate decides from the identity and token whether to connect at all; if not,
     * everything is torn down.
     */
    fun onActivated(session: Session) {
        val hasIdentity = vault.getIdentity(session) != null
        val serverToken = vault.getServerToken(session)
        if (!ConnectionGate.shouldRun(hasIdentity, serverToken)) { shutdown(); return }
        token = serverToken
        running = true
        registerCallHandler()
        reopenSocket()
        runCatching { appContext.startForegroundService(Intent(appContext, WocConnectionService::class.java)) }
    }

    /** Closes the live ws; bumping gen keeps its close callback from reconnecting. */
    fun onServiceDestroyed() {
        // running stays true, so a later connect or onActivated can reopen without any other
        // reset.
        gen += 1
        runCatching { ws?.close() }
        ws = null
    }

    /** Current live ws for the send path, null when disconnected. */
    fun outboundWs(): WsClient? = ws

    /**
     * running is cleared and gen is bumped before the close, so neither a pending nor a new
     * reconnect can reopen the socket.
     */
    fun shutdown() {
        running = false
        gen += 1
        token = null
        runCatching { ws?.close() }
        ws = null
        runCatching { sync.setCallHandler(null) }
        // stopService is harmless while no foreground service is running (no-op).
        runCatching { appContext.stopService(Intent(appContext, WocConnectionService::class.java)) }
    }

    private companion object {
        /**
         * The wait between a socket closing or failing and the next open attempt, with no backoff.
         */
        const val RECONNECT_DELAY_MS = 3000L
    }
}
