package com.ralsavan.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.media.MediaInput
import com.ralsavan.app.notify.SoundFx
import com.ralsavan.app.notify.WocNotifier
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.vault.MediaRef
import com.ralsavan.app.vault.ReplyRef
import com.ralsavan.app.vault.Session
import com.ralsavan.app.vault.displayOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation ("thread") view.
 *
 * Opening the thread marks it read; on every connection change the `changes` collector reloads
 * the thread and marks it read again. Disappearing messages are swept on a 1 s ticker.
 */
class ThreadViewModel(private val convId: String) : ViewModel() {

    private val vault = ServiceLocator.vault
    private val sync = ServiceLocator.sync
    private val mediaStore = ServiceLocator.mediaStore

    private val _state = MutableStateFlow(ThreadUiState())
    val state = _state.asStateFlow()

    private val _mediaError = MutableStateFlow<Int?>(null)
    val mediaError = _mediaError.asStateFlow()

    /** Epoch-millis ticker the UI uses to render live disappearing-message countdowns. */
    private val _now = MutableStateFlow(System.currentTimeMillis())
    val now = _now.asStateFlow()

    private var token: String? = null

    init {
        open()
        startTicker()
    }

    private fun findConv(session: Session) =
        session.vault?.conversations?.firstOrNull { it.id == convId }

    private fun open() {
        val s = SessionHolder.session ?: run {
            // No session means no collectors are started, but the ticker from init still runs.
            _state.value = _state.value.copy(canSend = false, loading = false)
            return
        }
        token = vault.getServerToken(s)
        pushState(s)
        // This screen IS the chat — any message notification for it is now moot.
        runCatching { WocNotifier.clearMessageNotifications(ServiceLocator.appContext) }

        // Repaint (and re-mark-read) whenever the connection (re)settles.
        viewModelScope.launch(Dispatchers.Default) {
            ServiceLocator.connection.changes.collect {
                val ss = SessionHolder.session ?: return@collect
                reloadAndMarkRead(ss)
            }
        }
        // Mark the open thread read once if it has unread messages.
        viewModelScope.launch(Dispatchers.Default) {
            val conv = findConv(s) ?: return@launch
            // Skips the mark-read round trip when nothing is unread. The callback repaints once
            // the counts change.
            if (conv.unread > 0) runCatching { sync.markThreadRead(s, convId, token, ServiceLocator.connection.outboundWs()) { pushState(s) } }
        }
    }

    private fun pushState(s: Session) {
        val c = findConv(s)
        val value = _state.value
        // If the conversation is gone, only loading is cleared. The last title and messages stay
        // on screen.
        _state.value = if (c == null) value.copy(loading = false) else {
            value.copy(
                title = c.title, peer = c.peer, avatarColor = c.avatarColor,
                messages = displayOrder(c.messages), canSend = true, encrypted = !c.peer.isNullOrEmpty(),
                ttl = c.ttl, loading = false,
            )
        }
    }

    /** Reload the timeline and mark it read again — after a (re)connect. */
    private suspend fun reloadAndMarkRead(s: Session) {
        pushState(s)
        val conv = findConv(s) ?: return
        if (conv.unread > 0) runCatching { sync.markThreadRead(s, convId, token, ServiceLocator.connection.outboundWs()) { pushState(s) } }
    }

    fun send(text: String, deleteAfterRead: Boolean = false, replyTo: ReplyRef? = null) {
        // Whitespace-only input is dropped, and the trimmed text is what gets sent or stored.
        val msg = text.trim()
        if (msg.isEmpty()) return
        val s = SessionHolder.session ?: return
        val peer = (findConv(s) ?: return).peer
        SoundFx.playSent()
        // Without a peer the message is only stored in the vault.
        ServiceLocator.appScope.launch {
            if (!peer.isNullOrEmpty()) {
                // Uses the token cached by open(), else asks the vault again. Unlike startCall, a
                // missing token doesn't stop the send.
                val tok = token ?: vault.getServerToken(s) ?: ""
                runCatching { sync.sendText(s, peer, msg, tok, ServiceLocator.connection.outboundWs(), deleteAfterRead, replyTo) }
            } else {
                runCatching { vault.sendMessage(s, convId, msg, deleteAfterRead, replyTo) }
            }
            pushState(s)
        }
    }

    /** 1 s ticker: ticks the countdown display and sweeps any expired disappearing messages. */
    private fun startTicker() {
        viewModelScope.launch(Dispatchers.Default) {
            while (true) {
                delay(1_000)
                // With no session the tick is skipped, so the countdown clock stays frozen until
                // one exists.
                val s = SessionHolder.session ?: continue
                val t = System.currentTimeMillis()
                _now.value = t
                // A failing sweep counts as 0 removed. The list is rebuilt only when something
                // expired, while the countdown still moves every tick.
                val swept = runCatching { sync.sweepExpired(s, t) }.getOrDefault(0)
                if (swept > 0) pushState(s)
            }
        }
    }

    /** Raise a one-shot error from a media op. CAS — a pending one isn't overwritten. */
    fun raiseMediaError(resId: Int) {
        // A later error is dropped until clearMediaError() resets the flow to null.
        _mediaError.compareAndSet(null, resId)
    }

    fun clearMediaError() { _mediaError.value = null }

    /** View-once: the viewer just opened it — consume it, then repaint. */
    fun consumeViewOnce(msgId: String) {
        val s = SessionHolder.session ?: return
        viewModelScope.launch(Dispatchers.Default) {
            // Repaints even when consuming fails, so the view matches whatever the vault now
            // holds.
            runCatching { sync.consumeViewOnce(s, convId, msgId) }
            pushState(s)
        }
    }

    /** Delete a stored message (and the media it referenced), then repaint. */
    fun deleteMessage(msgId: String) {
        val s = SessionHolder.session ?: return
        ServiceLocator.appScope.launch {
            // If deleting the message fails, no media is removed.
            val orphans = runCatching { vault.deleteMessages(s, convId, listOf(msgId)) }
                .getOrDefault(emptyList())
            // Each media delete is guarded on its own, so one failure doesn't leave the remaining
            // ids behind.
            for (id in orphans) runCatching { mediaStore.del(id) }
            pushState(s)
        }
    }

    /** Load an attachment off the main thread. */
    suspend fun loadMedia(ref: MediaRef) = withContext(Dispatchers.IO) {
        mediaStore.getMedia(ref.id, ref.key, ref.nonce)
    }

    /** Send picked media to the peer, or store it locally when the conversation has no peer. */
    fun sendMedia(input: MediaInput) {
        val s = SessionHolder.session ?: return
        val peer = (findConv(s) ?: return).peer
        SoundFx.playSent()
        ServiceLocator.appScope.launch {
            if (peer.isNullOrEmpty()) {
                runCatching { sync.storeLocalMedia(s, convId, input) }
            } else {
                val tok = token ?: vault.getServerToken(s) ?: ""
                runCatching { sync.sendMedia(s, peer, input, tok, ServiceLocator.connection.outboundWs()) }
            }
            pushState(s)
        }
    }

    /** Toggle an emoji reaction on a message, then repaint. */
    fun toggleReaction(msgId: String, emoji: String) {
        val s = SessionHolder.session ?: return
        ServiceLocator.appScope.launch {
            runCatching { vault.toggleReaction(s, convId, msgId, emoji) }
            pushState(s)
        }
    }

    /** Start a call to this contact. */
    fun startCall(video: Boolean) {
        val s = SessionHolder.session ?: return
        val peer = findConv(s)?.peer ?: return
        // A call is placed only when both a peer and a token are found. A null from either returns
        // silently.
        val tok = token ?: vault.getServerToken(s) ?: return
        ServiceLocator.callManager.placeCall(ServiceLocator.appContext, s, peer, video, tok, ServiceLocator.connection.outboundWs())
    }

    /** Set the thread's disappearing-messages timer locally, then send it to the peer when
     *  the conversation has one. */
    fun setTtl(ttlMs: Long) {
        val s = SessionHolder.session ?: return
        val peer = (findConv(s) ?: return).peer
        // Runs in viewModelScope, so closing the thread can cancel it before the timer reaches the
        // peer.
        viewModelScope.launch(Dispatchers.Default) {
            runCatching { vault.setConversationTtl(s, convId, ttlMs) }
            if (!peer.isNullOrEmpty()) {
                val tok = token ?: vault.getServerToken(s) ?: ""
                runCatching { sync.sendTtl(s, peer, ttlMs, tok, ServiceLocator.connection.outboundWs()) }
            }
            pushState(s)
        }
    }
}
