package com.ralsavan.app.chat

import com.ralsavan.app.calls.CallSignalEnvelope
import com.ralsavan.app.crypto.E2ee
import com.ralsavan.app.crypto.Envelope
import com.ralsavan.app.crypto.MediaCrypto
import com.ralsavan.app.media.MediaInput
import com.ralsavan.app.media.MediaStore
import com.ralsavan.app.net.ApiClient
import com.ralsavan.app.net.NetResult
import com.ralsavan.app.net.WsClient
import com.ralsavan.app.vault.Conversation
import com.ralsavan.app.vault.MediaRef
import com.ralsavan.app.vault.Message
import com.ralsavan.app.vault.ReplyRef
import com.ralsavan.app.vault.Session
import com.ralsavan.app.vault.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The chat sync engine between the vault and the relay. Every payload travels end to end
 * encrypted: one [E2ee] envelope per message, sealed to the peer's public key kept in the vault's
 * contacts. The plaintext is the JSON of a [TextPayload], a [TtlControl], a [MediaDescriptor]
 * (told apart by their `kind`) or, on the signal channel, a [CallSignalEnvelope].
 *
 * Sending goes over the socket when it is open (the relay said `ready`), else over HTTP; a
 * message nobody took is marked failed and stays in the outbox, which [replayOutbox] resends on
 * the next `ready`. Notes (a conversation without a peer) never reaches the relay.
 */
class SyncOrchestrator(
    private val api: ApiClient,
    private val vault: Vault,
    private val json: Json,
    private val mediaStore: MediaStore,
    private val notifier: InboundNotifier,
    private val scope: CoroutineScope,
) {
    /** Receives each decrypted call signal with its sender; null drops them. */
    @Volatile
    private var callHandler: ((String, CallSignalEnvelope) -> Unit)? = null

    fun setCallHandler(handler: ((String, CallSignalEnvelope) -> Unit)?) {
        callHandler = handler
    }

    // ── New chat ──────────────────────────────────────────────────────────────

    /** Looks [username] up on the relay, keeps its public key as a contact and opens (or reuses)
     *  the conversation with it; NotFound when the relay does not know the name or can't be asked. */
    suspend fun startChat(session: Session, token: String, username: String): ChatResult {
        val pubkey = api.lookupUser(token, username).valueOrNull() ?: return ChatResult.NotFound
        vault.setContact(session, username, pubkey)
        val conv = vault.upsertPeerConversation(session, username)
        // Neither step above reseals on its own, so the contact and a new conversation are saved here.
        vault.reseal(session)
        return ChatResult.Ok(conv)
    }

    // ── Sending ───────────────────────────────────────────────────────────────

    /** Stores the text in the peer's conversation, then seals and sends it. True once the relay
     *  took it (over the socket the ack is still to come). */
    suspend fun sendText(
        session: Session,
        peer: String,
        text: String,
        token: String?,
        ws: WsClient?,
        deleteAfterRead: Boolean = false,
        replyTo: ReplyRef? = null,
    ): Boolean {
        val conv = vault.upsertPeerConversation(session, peer)
        val msg = vault.sendMessage(session, conv.id, text, deleteAfterRead, replyTo)
        markSending(session, msg.id)
        return transmit(session, conv.id, msg.id, peer, textPlaintext(msg), token, ws)
    }

    /** Stores the conversation timer and tells the peer with a [TtlControl]; 0 clears it. */
    suspend fun sendTtl(session: Session, peer: String, ttlMs: Long, token: String?, ws: WsClient?): Boolean {
        val conv = vault.upsertPeerConversation(session, peer)
        vault.setConversationTtl(session, conv.id, ttlMs)
        val plaintext = json.encodeToString(TtlControl.serializer(), TtlControl(ttl = ttlMs))
        return transmit(session, null, null, peer, plaintext, token, ws)
    }

    /** Keeps the media in the local store, adds the message, then uploads it sealed and padded as
     *  a blob and describes it to the peer end to end encrypted. */
    suspend fun sendMedia(session: Session, peer: String, input: MediaInput, token: String?, ws: WsClient?): Boolean {
        val conv = vault.upsertPeerConversation(session, peer)
        val ref = storeMedia(input)
        val msg = vault.sendMediaMessage(session, conv.id, ref, once = input.viewOnce)
        markSending(session, msg.id)
        return deliverMedia(session, conv.id, msg, peer, input.bytes, token, ws)
    }

    /** Notes: the media is only kept in the local store and the conversation. */
    suspend fun storeLocalMedia(session: Session, convId: String, input: MediaInput): Message {
        val ref = storeMedia(input)
        return vault.sendMediaMessage(session, convId, ref, once = input.viewOnce)
    }

    /** Resends every own message the relay never confirmed (no server id yet), on `ready`. */
    suspend fun replayOutbox(session: Session, ws: WsClient?) {
        val token = vault.getServerToken(session)
        val convs = session.vault?.conversations?.toList() ?: return
        for (conv in convs) {
            val peer = conv.peer ?: continue
            for (m in conv.messages.toList()) {
                if (m.from != ME || m.serverId != null || m.status !in OUTBOX) continue
                val media = m.media
                if (media != null) {
                    val bytes = withContext(Dispatchers.IO) { mediaStore.getMedia(media.id, media.key, media.nonce) }
                    if (bytes == null) { vault.markMessageFailed(session, conv.id, m.id); continue }
                    deliverMedia(session, conv.id, m, peer, bytes, token, ws)
                    bytes.fill(0)
                } else if (m.body.isNotEmpty()) {
                    transmit(session, conv.id, m.id, peer, textPlaintext(m), token, ws)
                }
            }
        }
    }

    // ── Receiving ─────────────────────────────────────────────────────────────

    /**
     * One `msg` frame: decrypt, dedupe by server id, apply, notify, then tell the relay `stored`.
     * A message that can't be handled now (sender's key or blob not reachable) is left queued on
     * the relay for the next connection; one that can never be opened is confirmed and dropped.
     */
    suspend fun receiveEnvelope(
        session: Session,
        from: String?,
        envelope: Envelope?,
        id: String?,
        ts: Long,
        token: String?,
        ws: WsClient?,
        onChanged: () -> Unit,
    ) {
        fun stored() {
            if (id != null) ws?.sendStored(listOf(id))
        }
        if (from.isNullOrEmpty() || envelope == null) { stored(); return }
        // Already kept: the relay re-sent it because our `stored` never reached it.
        if (id != null && vault.hasServerId(session, from, id)) { stored(); return }
        val pubkey = peerKey(session, from, token) ?: return
        val obj = open(session, pubkey, envelope)
            ?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
            ?: run { stored(); return }
        when (obj["kind"]?.jsonPrimitive?.contentOrNull) {
            TTL_KIND -> {
                val control = runCatching { json.decodeFromJsonElement(TtlControl.serializer(), obj) }.getOrNull()
                if (control != null) {
                    val conv = vault.upsertPeerConversation(session, from)
                    vault.setConversationTtl(session, conv.id, control.ttl)
                }
            }
            MEDIA_KIND -> {
                val d = runCatching { json.decodeFromJsonElement(MediaDescriptor.serializer(), obj) }.getOrNull()
                if (d != null && !receiveMedia(session, from, d, id, ts, token)) return
            }
            else -> {
                val p = runCatching { json.decodeFromJsonElement(TextPayload.serializer(), obj) }.getOrNull()
                if (p != null) {
                    val msg = vault.appendIncoming(
                        session, from, p.text, if (ts > 0) ts else p.ts,
                        serverId = id, deleteAfterRead = p.deleteAfterRead,
                    )
                    if (msg != null) runCatching { notifier.onInbound(from) }
                }
            }
        }
        stored()
        onChanged()
    }

    /** Downloads, opens and keeps the described blob, then appends the message. False when the
     *  relay could not be reached, so the message stays queued. */
    private suspend fun receiveMedia(
        session: Session,
        from: String,
        d: MediaDescriptor,
        id: String?,
        ts: Long,
        token: String?,
    ): Boolean {
        if (token.isNullOrEmpty()) return false
        val blob = api.downloadBlob(token, d.blobId)
        if (blob.neverCompleted) return false
        // A blob the relay no longer has, or one that doesn't open, can never be fetched: dropped.
        val plain = blob.valueOrNull()?.let { MediaCrypto.openMedia(it, d.key, d.nonce) } ?: return true
        val local = try {
            withContext(Dispatchers.IO) { mediaStore.putMedia(plain) }
        } finally {
            plain.fill(0)
        }
        val ref = MediaRef(
            kind = d.mediaKind, mime = d.mime, name = d.name,
            id = local.id, key = local.keyB64, nonce = local.nonceB64,
            size = d.size, bucket = local.bucket, dur = d.dur, w = d.w, h = d.h,
            waveform = d.waveform, thumb = d.thumb, once = d.viewOnce,
        )
        val msg = try {
            vault.appendIncoming(
                session, from, "", if (ts > 0) ts else d.ts,
                media = ref, once = d.viewOnce, ttl = d.ttl, serverId = id, deleteAfterRead = d.deleteAfterRead,
            )
        } catch (e: Throwable) {
            withContext(Dispatchers.IO) { mediaStore.del(local.id) }
            throw e
        }
        // A duplicate keeps nothing, so its fresh local copy goes.
        if (msg == null) withContext(Dispatchers.IO) { mediaStore.del(local.id) }
        else runCatching { notifier.onInbound(from) }
        return true
    }

    /** One `signal` frame: decrypt the call signal and hand it to the call handler. */
    suspend fun receiveSignal(session: Session, from: String?, envelope: Envelope?, ts: Long, token: String?) {
        if (from.isNullOrEmpty() || envelope == null) return
        val handler = callHandler ?: return
        val pubkey = peerKey(session, from, token) ?: return
        val plaintext = open(session, pubkey, envelope) ?: return
        val signal = runCatching { json.decodeFromString(CallSignalEnvelope.serializer(), plaintext) }.getOrNull() ?: return
        handler(from, signal)
    }

    /** The relay's ack of a socket send: the server id and status sent, or failed. */
    suspend fun onAckDelivered(session: Session, clientId: String?, id: String?, ok: Boolean, error: String?) {
        if (clientId == null) return
        val conv = convOfMessage(session, clientId) ?: return
        if (!ok) {
            vault.markMessageFailed(session, conv.id, clientId)
            return
        }
        vault.setMessageServerId(session, conv.id, clientId, id)
        updateStatuses(session, SENT) { _, m -> m.id == clientId && (m.status == SENDING || m.status == FAILED) }
    }

    /** A `delivered` or `read` receipt from [by] for own messages with these server ids. */
    suspend fun applyReceipt(session: Session, kind: String?, ids: List<String>, by: String?, onChanged: () -> Unit) {
        if (ids.isEmpty()) return
        val idSet = ids.toHashSet()
        val changed = when (kind) {
            DELIVERED -> updateStatuses(session, DELIVERED) { conv, m ->
                (by == null || conv.peer == by) && m.serverId in idSet && m.status != READ && m.status != DELIVERED
            }
            READ -> updateStatuses(session, READ) { conv, m ->
                (by == null || conv.peer == by) && m.serverId in idSet && m.status != READ
            }
            else -> false
        }
        if (changed) onChanged()
    }

    // ── Reading and expiry ────────────────────────────────────────────────────

    /**
     * Marks the thread read, consumes its delete-after-read messages, and sends the read receipts
     * (kept owed in the vault when they can't go now). The receipts go on [scope], so a thread
     * closed meanwhile doesn't cancel them and the caller isn't held up by the network.
     */
    suspend fun markThreadRead(session: Session, convId: String, token: String?, ws: WsClient?, onChanged: () -> Unit) {
        val res = vault.markRead(session, convId)
        for (msgId in res.deleteAfterReadIds) consumeViewOnce(session, convId, msgId)
        onChanged()
        scope.launch { runCatching { flushOwedReads(session, token, ws) } }
    }

    /** Sends every owed read receipt (socket, else HTTP) and clears the ones that went. */
    suspend fun flushOwedReads(session: Session, token: String?, ws: WsClient?) {
        for (owed in vault.getOwedReads(session)) {
            val sent = when {
                ws != null && ws.isOpen -> { ws.sendRead(owed.peer, owed.ids); true }
                !token.isNullOrEmpty() -> api.postRead(token, owed.peer, owed.ids).isOk
                else -> false
            }
            if (sent) vault.clearOwedReads(session, owed.peer, owed.ids)
        }
    }

    /** Turns a view-once (or read delete-after-read) message into a tombstone and shreds its file. */
    suspend fun consumeViewOnce(session: Session, convId: String, msgId: String) {
        val shredId = vault.consumeOneTime(session, convId, msgId)
        withContext(Dispatchers.IO) { mediaStore.del(shredId) }
    }

    /** Vault sweep of expired messages plus a shred of their media; returns how many went. */
    suspend fun sweepExpired(session: Session, now: Long): Int {
        val res = vault.sweepExpired(session, now)
        withContext(Dispatchers.IO) { for (id in res.shredIds) mediaStore.del(id) }
        return res.purged
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    /** The peer's public key from the contacts, else from the relay (then kept as a contact). */
    private suspend fun peerKey(session: Session, peer: String, token: String?): String? {
        vault.getContact(session, peer)?.let { return it }
        if (token.isNullOrEmpty()) return null
        val pubkey = api.lookupUser(token, peer).valueOrNull() ?: return null
        vault.setContact(session, peer, pubkey)
        vault.reseal(session)
        return pubkey
    }

    private suspend fun seal(session: Session, peer: String, plaintext: String, token: String?): Envelope? {
        val me = vault.getIdentity(session) ?: return null
        val pubkey = peerKey(session, peer, token) ?: return null
        return withContext(Dispatchers.Default) {
            runCatching { E2ee.encryptFor(me.privateJwk, me.publicB64, pubkey, plaintext.toByteArray(Charsets.UTF_8)) }.getOrNull()
        }
    }

    /** The decrypted UTF-8 plaintext, or null when it does not open with this pair's key. */
    private suspend fun open(session: Session, pubkey: String, env: Envelope): String? {
        val me = vault.getIdentity(session) ?: return null
        return withContext(Dispatchers.Default) {
            runCatching { String(E2ee.decryptFrom(me.privateJwk, me.publicB64, pubkey, env), Charsets.UTF_8) }.getOrNull()
        }
    }

    /**
     * Seals [plaintext] to [peer] and sends it: on the socket when it is open (the ack sets the
     * server id later), else POST /api/send (its reply sets it now). A message nobody took is
     * marked failed; it stays in the outbox for [replayOutbox].
     */
    private suspend fun transmit(
        session: Session,
        convId: String?,
        msgId: String?,
        peer: String,
        plaintext: String,
        token: String?,
        ws: WsClient?,
    ): Boolean {
        val env = seal(session, peer, plaintext, token)
        val taken = when {
            env == null -> false
            ws != null && ws.isOpen -> { ws.send(peer, env, msgId); true }
            !token.isNullOrEmpty() -> when (val r = api.sendHttp(token, peer, env, msgId)) {
                is NetResult.Ok -> {
                    if (convId != null && msgId != null) {
                        vault.setMessageServerId(session, convId, msgId, r.value.id)
                        updateStatuses(session, SENT) { _, m -> m.id == msgId && (m.status == SENDING || m.status == FAILED) }
                    }
                    true
                }
                is NetResult.Err -> false
            }
            else -> false
        }
        if (!taken && convId != null && msgId != null) vault.markMessageFailed(session, convId, msgId)
        return taken
    }

    /** Uploads [bytes] sealed and padded as a blob and sends the [MediaDescriptor] for [msg]. */
    private suspend fun deliverMedia(
        session: Session,
        convId: String,
        msg: Message,
        peer: String,
        bytes: ByteArray,
        token: String?,
        ws: WsClient?,
    ): Boolean {
        val ref = msg.media
        val sealed = runCatching { MediaCrypto.sealMedia(bytes) }.getOrNull()
        val upload = if (ref != null && sealed != null && !token.isNullOrEmpty()) api.uploadBlob(token, sealed.ct).valueOrNull() else null
        if (ref == null || sealed == null || upload == null) {
            vault.markMessageFailed(session, convId, msg.id)
            return false
        }
        val descriptor = MediaDescriptor(
            mediaKind = ref.kind, blobId = upload.blobId, key = sealed.keyB64, nonce = sealed.nonceB64,
            mime = ref.mime ?: DEFAULT_MIME, size = sealed.size.toLong(), ts = msg.ts,
            dur = ref.dur, w = ref.w, h = ref.h, waveform = ref.waveform, thumb = ref.thumb, name = ref.name,
            viewOnce = msg.once, deleteAfterRead = msg.deleteAfterRead, ttl = msg.ttl,
        )
        return transmit(session, convId, msg.id, peer, json.encodeToString(MediaDescriptor.serializer(), descriptor), token, ws)
    }

    /** Keeps the plaintext media in the local encrypted store and describes it for the vault. */
    private suspend fun storeMedia(input: MediaInput): MediaRef {
        val local = withContext(Dispatchers.IO) { mediaStore.putMedia(input.bytes) }
        return MediaRef(
            kind = input.kind, mime = input.mime, name = input.name,
            id = local.id, key = local.keyB64, nonce = local.nonceB64,
            size = input.bytes.size.toLong(), bucket = local.bucket, dur = input.durationSec,
            once = if (input.viewOnce) true else null,
        )
    }

    private fun textPlaintext(m: Message): String =
        json.encodeToString(TextPayload.serializer(), TextPayload(text = m.body, ts = m.ts, deleteAfterRead = m.deleteAfterRead))

    private fun convOfMessage(session: Session, msgId: String): Conversation? =
        session.vault?.conversations?.toList()?.firstOrNull { c -> c.messages.toList().any { it.id == msgId } }

    /** The vault stores a new own message as sent; until the relay takes it, it is sending. */
    private suspend fun markSending(session: Session, msgId: String) {
        updateStatuses(session, SENDING) { _, m -> m.id == msgId && m.serverId == null && m.status == SENT }
    }

    /** Sets [status] on every own message [match] picks, under the vault's lock, and reseals. */
    private suspend fun updateStatuses(session: Session, status: String, match: (Conversation, Message) -> Boolean): Boolean =
        vault.setMessageStatuses(session, status, match)

    private companion object {
        const val ME = "me"
        const val SENDING = "sending"
        const val SENT = "sent"
        const val DELIVERED = "delivered"
        const val READ = "read"
        const val FAILED = "failed"
        const val TTL_KIND = "ttl"
        const val MEDIA_KIND = "media"
        const val DEFAULT_MIME = "application/octet-stream"
        /** Own messages still waiting for the relay's server id. */
        val OUTBOX = setOf(SENDING, SENT, FAILED)
    }
}
