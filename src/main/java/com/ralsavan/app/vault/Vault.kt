/*
 * Keeps an encrypted, multi-slot vault blob in a VaultStore and applies every change to the opened
 * slot. unlock derives a master key from username, password and PIN, tries to decrypt every slot,
 * and wraps the first one that opens in a Session holding the blob, the slot index, the raw slot
 * key and the decoded VaultData. Most mutators then change session.vault in place under one Mutex
 * on Dispatchers.Default and call resealNoLock, which encrypts the whole VaultData again with the
 * session key under the slot's existing salt and saves the full blob. Helpers named NoLock expect
 * the caller to already hold the mutex, and the plain getters read without it.
 */
package com.ralsavan.app.vault

import com.ralsavan.app.crypto.Const
import com.ralsavan.app.crypto.Framing
import com.ralsavan.app.crypto.Identity
import com.ralsavan.app.crypto.Kdf
import com.ralsavan.app.crypto.Rand
import com.ralsavan.app.crypto.Slot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

// Vault setup/unlock + every mutation: mutate the open slot's data, re-encrypt, save.

class Vault(internal val store: VaultStore, internal val json: Json) {
    /**
     * Guards each read-modify-reseal sequence on a Session so that two coroutines cannot
     * interleave edits to the same VaultData or save a half-updated blob; setup and unlock run
     * outside it.
     */
    private val mutex = Mutex()

    /** A uniformly random whole number of days in [minDays, maxDays], in milliseconds.
     *  Uses rejection sampling on a single random byte to avoid modulo bias. */
    internal fun randDays(minDays: Int, maxDays: Int): Long {
        val span = maxDays - minDays + 1
        // limit is the largest multiple of span that fits in a byte. For minDays=3 and maxDays=7,
        // span=5 and limit=255, so only byte 255 is redrawn and every remainder 0..4 has 51
        // chances.
        val limit = 256 - 256 % span
        var b: Int
        do {
            // Masking with 0xff turns the signed byte into 0..255 before it is compared with
            // limit.
            b = Rand.bytes(1)[0].toInt() and 0xff
        } while (b >= limit)
        // For the example above, b=254 gives 254 % 5 + 3 = 7 days, which is 604,800,000 ms.
        return (b % span + minDays) * 86_400_000L
    }

    suspend fun setup(
        username: String,
        password: String,
        realPin: String,
        decoyPin: String,
        destroyPin: String,
        identity: Identity,
        serverToken: String,
    ) {
        // Setup work runs on the Default dispatcher because key derivation and sealing are
        // CPU-bound; it does not take the mutex.
        withContext(Dispatchers.Default) {
            // VaultSetupBlock seals the three slots in shuffled order: real (Notes, identity,
            // token), decoy and destroy (their seeded chats, backdated).
            VaultSetupBlock(
                username, identity, serverToken, this@Vault,
                realPin, decoyPin, destroyPin, password,
            ).execute()
        }
    }

    suspend fun unlock(username: String, password: String, pin: String): UnlockResult =
        withContext(Dispatchers.Default) {
            // A missing blob is reported as Wrong, the same as a bad PIN, so the caller cannot
            // tell the two cases apart.
            val blob = store.loadBlob() ?: return@withContext UnlockResult.Wrong

            // The username, password and PIN are framed into one input and stretched with the
            // blob's shared master salt; each slot then gets its own key from that master and its
            // own salt.
            val ikm = Framing.ikmFor(username, password, pin)
            val master = Kdf.deriveMaster(ikm, blob.masterSalt)
            val slotKeys = arrayOfNulls<ByteArray>(Const.SLOT_COUNT)
            val decrypted = arrayOfNulls<ByteArray>(Const.SLOT_COUNT)
            val ok = BooleanArray(Const.SLOT_COUNT)
            // Every slot is derived and tried; the loop does not stop at the first success. A
            // failed decrypt only records false.
            for (i in 0 until Const.SLOT_COUNT) {
                val sb = blob.slots[i]
                val k = Kdf.deriveSlotKeyBytes(master, sb.salt)
                slotKeys[i] = k
                try {
                    decrypted[i] = Slot.decryptSlot(k, sb.nonce, sb.ct)
                    ok[i] = true
                } catch (e: Exception) {
                    ok[i] = false
                }
            }

            // Random replacement slots, used only when the opened profile scrubs the others.
            val randomSlots = Array(Const.SLOT_COUNT) { Slot.randomSlot() }

            // Choose which slot index to use.
            var matched = -1
            // The first slot that decrypts wins. If two PINs were set equal at setup, the lower
            // slot index is always the one opened.
            for (i in 0 until Const.SLOT_COUNT) {
                // matched stays -1 unless some slot decrypted; the first ok index is taken.
                if (ok[i] && matched == -1) matched = i
            }

            if (matched == -1) {
                // On failure the key material that was derived is zeroed before returning.
                ikm.fill(0)
                master.fill(0)
                return@withContext UnlockResult.Wrong
            }

            // Decode the matching slot's data.
            val matchedSlotIndex = matched
            val plaintext = decrypted[matchedSlotIndex]!!
            // The slot plaintext is JSON for VaultData; its settings decide the onOpen policy
            // below.
            val data = json.decodeFromString(VaultData.serializer(), String(plaintext))

            // Apply onOpen policy.
            if (data.settings.onOpen == "scrubOthers") {
                // Rewrite the two non-matching slots as random bytes.
                for (i in 0 until Const.SLOT_COUNT) {
                    // Only the slots other than the opened one are overwritten in blob. The Triple
                    // from randomSlot is stored as salt, nonce and ciphertext in that order.
                    if (i != matchedSlotIndex) {
                        val d = randomSlots[i]
                        blob.slots[i] = SlotBytes(d.first, d.second, d.third)
                    }
                }
            }

            // Re-encrypt the matched slot under its existing salt and slot key.
            val salt = blob.slots[matchedSlotIndex].salt
            // The key derived in the loop is reused here, so no second derivation is needed; it is
            // non-null because every index was filled.
            val slotKeyForEncrypt = slotKeys[matchedSlotIndex]!!
            val plaintextReencoded = json.encodeToString(VaultData.serializer(), data).toByteArray()
            // The opened slot is sealed again straight away, so the saved ciphertext for that slot
            // is rewritten on every successful unlock, together with any scrubbing.
            val rewrapped = Slot.encryptSlot(slotKeyForEncrypt, plaintextReencoded)
            blob.slots[matchedSlotIndex] = SlotBytes(salt, rewrapped.nonce, rewrapped.ct)

            // The whole blob, including any scrubbed slots, is written back before the session is
            // handed out.
            store.saveBlob(blob)

            val slotKeyRaw = slotKeys[matchedSlotIndex]
            // The session keeps the mutable blob and the slot key; resealNoLock and changePin
            // later write through these same references.
            val session = Session(
                blob = blob,
                matched = matchedSlotIndex,
                slotKeyRaw = slotKeyRaw,
                vault = data,
            )

            // Wipe master/ikm; the matched slotKeyRaw stays in the session (lives while unlocked).
            ikm.fill(0)
            // Only ikm and master are wiped here; the matched slot key must survive because every
            // later reseal encrypts with it.
            master.fill(0)

            UnlockResult.Open(session)
        }

    /** Merges [ids] into the read receipts owed to [peer]; a vault without an identity records nothing. */
    private fun recordOwedReadsNoLock(v: VaultData, peer: String, ids: List<String>) {
        if (v.identity == null) return
        if (ids.isEmpty()) return
        // The owedReads map is created lazily and attached to the vault the first time something
        // is recorded.
        val map = v.owedReads ?: mutableMapOf<String, List<String>>().also { v.owedReads = it }
        // The existing ids and the new ones are merged through a set, so duplicates collapse. For
        // example, [a, b] plus [b, c] gives {a, b, c}, and the stored order may differ from the
        // input.
        val merged = (map[peer] ?: emptyList<String>()).toMutableSet()
        merged.addAll(ids)
        map[peer] = merged.toList()
    }

    /**
     * Appends an outgoing text message to an existing conversation, resets its unread count to
     * zero and reseals. It throws if the vault is closed or the conversation id is unknown.
     */
    suspend fun sendMessage(
        session: Session,
        convId: String,
        body: String,
        deleteAfterRead: Boolean = false,
        replyTo: ReplyRef? = null,
    ): Message {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: error("vault-closed")
                val conv = v.conversations.firstOrNull { it.id == convId }
                    ?: error("conversation not found")

                val now = System.currentTimeMillis()
                // A conversation TTL of zero or less is treated as none, so the message gets ttl
                // null.
                val ttl = conv.ttl?.takeIf { it > 0 }
                val msg = Message(
                    id = Seed.newId("m_"),
                    from = "me",
                    body = body,
                    ts = now,
                    status = "sent",
                    deleteAfterRead = if (deleteAfterRead) true else null,
                    ttl = ttl,
                    replyTo = replyTo,
                )
                // The message is added to conv's list before replaceConv, which puts the copy with
                // unread 0 back into the vault.
                conv.messages.add(msg)

                replaceConv(v, conv, 0)

                // The returned Message is the stored one; its id is generated locally with the
                // "m_" prefix, and serverId is filled later by setMessageServerId.
                resealNoLock(session)
                msg
            }
        }
    }

    /**
     * Ephemeral.markConsumed does the actual consumption; this wrapper only takes the lock,
     * reseals even if nothing changed, and returns a media id for the caller to shred, or null if
     * there is none or the vault is closed.
     */
    suspend fun consumeOneTime(session: Session, convId: String, msgId: String): String? {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext null
                val res = Ephemeral.markConsumed(v, convId, msgId, System.currentTimeMillis())
                resealNoLock(session)
                res.mediaShredId
            }
        }
    }

    /** Returns the media stream ids whose messages were removed (for disk shred), or empty. */
    suspend fun deleteMessages(session: Session, convId: String, msgIds: List<String>): List<String> {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                // A closed vault or an unknown conversation yields an empty list and no reseal.
                val v = session.vault ?: return@withContext emptyList<String>()
                val conv = v.conversations.firstOrNull { it.id == convId } ?: return@withContext emptyList<String>()
                val ids = msgIds.toHashSet()
                if (ids.isEmpty()) return@withContext emptyList<String>()
                // Media ids are collected before the removal, because afterwards the messages, and
                // their media references, are gone.
                val mediaIds = conv.messages
                    .filter { it.id in ids && !it.media?.id.isNullOrEmpty() }
                    .mapNotNull { it.media?.id }
                // removeAll reports whether any id matched; the vault is sealed again only in that
                // case.
                val removed = conv.messages.removeAll { it.id in ids }
                if (removed) resealNoLock(session)
                if (removed) mediaIds else emptyList()
            }
        }
    }

    /**
     * Like sendMessage, but for media: the body is empty, once is stored as true or null, and no
     * reply reference is set.
     */
    suspend fun sendMediaMessage(
        session: Session,
        convId: String,
        media: MediaRef,
        once: Boolean = false,
        deleteAfterRead: Boolean = false,
    ): Message {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: error("vault-closed")
                val conv = v.conversations.firstOrNull { it.id == convId }
                    ?: error("conversation not found")
                val now = System.currentTimeMillis()
                val ttl = conv.ttl?.takeIf { it > 0 }
                val msg = Message(
                    id = Seed.newId("m_"),
                    from = "me",
                    body = "",
                    ts = now,
                    status = "sent",
                    media = media,
                    once = if (once) true else null,
                    deleteAfterRead = if (deleteAfterRead) true else null,
                    ttl = ttl,
                )
                conv.messages.add(msg)
                // Unread is reset to zero, just as it is for a text send.
                replaceConv(v, conv, 0)
                resealNoLock(session)
                msg
            }
        }
    }

    /**
     * Looks up the conversation by peer username, not by conversation id, and checks only that
     * peer's messages for the relay serverId.
     */
    suspend fun hasServerId(session: Session, peer: String, serverId: String): Boolean {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext false
                val conv = v.conversations.firstOrNull { it.peer == peer } ?: return@withContext false
                conv.messages.any { it.serverId == serverId }
            }
        }
    }

    /** Remove a whole conversation. */
    suspend fun removeConversation(session: Session, convId: String): Boolean {
        // Deletes every conversation with this id and reseals only if one was removed. Media
        // belonging to its messages is not returned for shredding.
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext false
                val removed = v.conversations.removeAll { it.id == convId }
                if (removed) resealNoLock(session)
                removed
            }
        }
    }

    suspend fun toggleReaction(session: Session, convId: String, msgId: String, reaction: String) {
        withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext
                val conv = v.conversations.firstOrNull { it.id == convId } ?: return@withContext
                val idx = conv.messages.indexOfFirst { it.id == msgId }
                if (idx < 0) return@withContext
                val msg = conv.messages[idx]
                val current = msg.reactions ?: emptyList()
                // Adds the reaction if it is absent and removes it if it is present. For example,
                // toggling a thumbs-up on [thumbs-up] gives an empty list, which is stored as
                // null.
                val updated = if (reaction in current) current - reaction else current + reaction
                conv.messages[idx] = msg.copy(reactions = if (updated.isEmpty()) null else updated)
                resealNoLock(session)
            }
        }
    }

    /**
     * Stores or overwrites the public key for user u in memory only; this method does not reseal,
     * so the change reaches disk with the next reseal.
     */
    suspend fun setContact(session: Session, u: String, pub: String) {
        withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext
                val c = v.contacts ?: mutableMapOf<String, String>().also { v.contacts = it }
                c[u] = pub
            }
        }
    }

    /**
     * Reads without the mutex and returns null if the vault is closed or the contact is unknown.
     */
    fun getContact(session: Session, u: String): String? =
        session.vault?.contacts?.get(u)

    /** The account identity, or null if the vault is closed or has none. Read-only. */
    fun getIdentity(session: Session): Identity? = session.vault?.identity

    /** This account's server token, or null if the vault is closed or has none. */
    fun getServerToken(session: Session): String? = session.vault?.serverToken

    /** Store this account's server token and reseal. */
    suspend fun setServerToken(session: Session, token: String) {
        withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext
                v.serverToken = token
                resealNoLock(session)
            }
        }
    }

    /** True iff the active profile has onOpen == "scrubOthers". Read-only. */
    fun isScrubOthersOpen(session: Session): Boolean =
        session.vault?.settings?.onOpen == "scrubOthers"

    /**
     * Returns the conversation whose peer is u, creating one if needed; a new conversation is
     * added to the vault without a reseal.
     */
    suspend fun upsertPeerConversation(session: Session, u: String): Conversation =
        withContext(Dispatchers.Default) {
            mutex.withLock {
                upsertPeerConversationNoLock(session, u)
            }
        }

    /** Purges expired messages and tombstones, returning how many were removed and the
     *  orphaned media-stream ids so the caller can shred them on disk. */
    suspend fun sweepExpired(session: Session, now: Long): SweepResult =
        withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext SweepResult(0, emptyList())
                // Ephemeral decides what has expired at now; an empty plan returns zero without
                // writing anything.
                val plan = Ephemeral.planPurge(v, now)
                if (plan.isEmpty) return@withContext SweepResult(0, emptyList())
                Ephemeral.applyPurge(v, plan)
                resealNoLock(session)
                // The count adds message removals to tombstone removals, so a sweep that removed 2
                // messages and 1 tombstone reports 3.
                SweepResult(
                    purged = plan.messageRemovals.size + plan.tombstoneRemovals.size,
                    shredIds = plan.mediaShreds,
                )
            }
        }

    /** Local read: clear unread and arm the read-clock on unread peer msgs
     *  (stamp readSent + expiresAt=now+ttl when disappearing). Returns the
     *  server ids to send a read-receipt for, the deleteAfterRead ids, and the peer. */
    suspend fun markRead(session: Session, convId: String, now: Long = System.currentTimeMillis()): MarkReadResult =
        withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext MarkReadResult(emptyList(), emptyList(), null)
                val conv = v.conversations.firstOrNull { it.id == convId }
                    ?: return@withContext MarkReadResult(emptyList(), emptyList(), null)
                val ids = mutableListOf<String>()
                val consumedIds = mutableListOf<String>()
                // Only peer conversations arm read clocks; for others, only the unread count is
                // cleared.
                if (conv.peer != null) {
                    for (i in 0 until conv.messages.size) {
                        val m = conv.messages[i]
                        // Own messages and ones already marked readSent are skipped, so calling
                        // markRead twice does not collect the same server ids again.
                        if (m.from != "me" && m.readSent != true) {
                            val ttl = m.ttl?.takeIf { it > 0 }
                            // An existing expiresAt is kept, and the clock starts only when a
                            // positive ttl has no expiry yet. With now=1000 and ttl=5000,
                            // expiresAt becomes 6000.
                            val exp = if (ttl != null && m.expiresAt == null) now + ttl else m.expiresAt
                            conv.messages[i] = m.copy(readSent = true, expiresAt = exp)
                            m.serverId?.let { ids.add(it) }
                            // Messages without a serverId still get readSent but add no receipt
                            // id; deleteAfterRead ids are returned whether or not they have a
                            // serverId.
                            if (m.deleteAfterRead == true) consumedIds.add(m.id)
                        }
                    }
                    // Record the read receipts now owed to this peer.
                    recordOwedReadsNoLock(v, conv.peer, ids)
                }
                // The conversation is stored back with unread 0, and the vault is sealed again
                // even when no message changed.
                val updated = replaceConv(v, conv, 0)
                resealNoLock(session)
                MarkReadResult(ids, consumedIds, updated.peer)
            }
        }

    /** Store the relay-assigned serverId on a local message; reseals only if it changed. */
    suspend fun setMessageServerId(session: Session, convId: String, msgId: String, serverId: String?) =
        withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext
                // A null serverId is a no-op, so the method cannot erase a stored id.
                if (serverId != null) {
                    val conv = v.conversations.firstOrNull { it.id == convId } ?: return@withContext
                    val idx = conv.messages.indexOfFirst { it.id == msgId }
                    if (idx >= 0) {
                        val m = conv.messages[idx]
                        // The reseal is skipped when the same id is already stored, which keeps
                        // repeated acknowledgements from rewriting the blob.
                        if (m.serverId != serverId) {
                            conv.messages[idx] = m.copy(serverId = serverId)
                            resealNoLock(session)
                        }
                    }
                }
            }
        }

    /** Mark a message as failed. No-op if it is not found or already delivered, read or failed. */
    suspend fun markMessageFailed(session: Session, convId: String, msgId: String) =
        withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext
                val conv = v.conversations.firstOrNull { it.id == convId } ?: return@withContext
                val idx = conv.messages.indexOfFirst { it.id == msgId }
                if (idx < 0) return@withContext
                val m = conv.messages[idx]
                // Status moves to failed only from states other than delivered, read or failed.
                if (m.status == "delivered" || m.status == "read" || m.status == "failed") return@withContext
                conv.messages[idx] = m.copy(status = "failed")
                resealNoLock(session)
            }
        }

    /** Sets [status] on every own message [match] picks, in every conversation; reseals only if one changed.
     *  "read" starts the read clock of a timed message by markRead's rule (a set expiry is kept). */
    suspend fun setMessageStatuses(session: Session, status: String, match: (Conversation, Message) -> Boolean): Boolean =
        withContext(Dispatchers.Default) {
            // Walks every conversation; match is called only for messages from "me", and any match
            // counts as a change even if the status was already the same.
            mutex.withLock {
                val v = session.vault ?: return@withContext false
                val now = System.currentTimeMillis()
                var any = false
                for (conv in v.conversations) {
                    for (i in conv.messages.indices) {
                        val m = conv.messages[i]
                        if (m.from == "me" && match(conv, m)) {
                            val ttl = m.ttl?.takeIf { it > 0 }
                            // This is markRead's rule applied to own messages when the status
                            // becomes read: for example, a ttl of 60000 with no expiry, seen at
                            // now=1000, expires at 61000.
                            val exp = if (status == "read" && ttl != null && m.expiresAt == null) now + ttl else m.expiresAt
                            conv.messages[i] = m.copy(status = status, expiresAt = exp)
                            any = true
                        }
                    }
                }
                // Returns whether anything matched, so the caller can tell whether a reseal
                // happened.
                if (any) resealNoLock(session)
                any
            }
        }

    /**
     * A ttlMs of zero or less clears the timer to null. Only messages created later pick up the
     * new value; existing messages keep their own ttl.
     */
    suspend fun setConversationTtl(session: Session, convId: String, ttlMs: Long) =
        withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext
                val idx = v.conversations.indexOfFirst { it.id == convId }
                if (idx < 0) return@withContext
                val conv = v.conversations[idx]
                v.conversations[idx] = conv.copy(ttl = if (ttlMs > 0) ttlMs else null)
                resealNoLock(session)
            }
        }

    /**
     * Stores a message received from the relay for peer fromUsername. It creates the peer's
     * conversation if needed, raises unread by one and reseals, and returns null for a repeated
     * serverId.
     */
    suspend fun appendIncoming(
        session: Session,
        fromUsername: String,
        body: String,
        ts: Long,
        media: MediaRef? = null,
        once: Boolean? = null,
        ttl: Long? = null,
        expiresAt: Long? = null,
        serverId: String? = null,
        deleteAfterRead: Boolean? = null,
    ): Message? {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: error("vault-closed")
                // The conversation exists in the vault from here on, even if the later reseal
                // fails.
                val conv = upsertPeerConversationNoLock(session, fromUsername)

                // Dedupe by relay serverId: a re-delivered message is a no-op (no duplicate, no
                // double-unread).
                if (serverId != null && conv.messages.any { it.serverId == serverId }) return@withContext null

                // Prefer the TTL stamped on the wire message; fall back to this conversation's
                // local setting if the wire message carried none.
                val effTtl = ttl?.takeIf { it > 0 } ?: conv.ttl?.takeIf { it > 0 }
                // Incoming messages are stored with status "read"; the unread counter and
                // readSent, not status, track whether the user has seen them.
                val msg = Message(
                    id = Seed.newId("m_"),
                    from = fromUsername,
                    body = body,
                    ts = ts,
                    status = "read",
                    serverId = serverId,
                    deleteAfterRead = if (deleteAfterRead == true) true else null,
                    media = media,
                    once = if (once == true) true else null,
                    ttl = effTtl,
                    expiresAt = expiresAt,
                )
                conv.messages.add(msg)

                // The old count is kept so that a failed save can put it back.
                val prevUnread = conv.unread
                // For example, unread 2 becomes 3, and replaceConv puts that copy into the vault.
                replaceConv(v, conv, conv.unread + 1)

                try {
                    resealNoLock(session)
                } catch (e: Throwable) {
                    // If sealing or saving throws, the message and the unread count are rolled
                    // back in memory, and the error is passed on to the caller.
                    conv.messages.remove(msg)
                    replaceConv(v, conv, prevUnread)
                    throw e
                }

                msg
            }
        }
    }

    /**
     * Replaces the conversation with the same id by a copy carrying newUnread, or appends the copy
     * if that id is not present. The copy is returned so that callers can read fields such as peer
     * from it.
     */
    private fun replaceConv(v: VaultData, conv: Conversation, newUnread: Int): Conversation {
        val updated = conv.copy(unread = newUnread)
        val idx = v.conversations.indexOfFirst { it.id == conv.id }
        if (idx >= 0) {
            v.conversations[idx] = updated
        } else {
            v.conversations.add(updated)
        }
        return updated
    }

    private fun resealNoLock(session: Session) {
        // A closed vault or a missing key makes this a silent no-op, so callers get no error and
        // nothing is written.
        val data = session.vault ?: return
        val slotKeyRaw = session.slotKeyRaw ?: return
        val existingSlot = session.blob.slots[session.matched]
        val salt = existingSlot.salt
        // The whole VaultData is serialized on each call, so the cost grows with the vault's size,
        // not with the size of the edit.
        val plaintext = json.encodeToString(VaultData.serializer(), data).toByteArray()
        val sealed = Slot.encryptSlot(slotKeyRaw, plaintext)
        // Only the opened slot's nonce and ciphertext change, and its salt is kept so that the
        // same key can still be derived at unlock. The other slots are saved with the bytes they
        // already have.
        session.blob.slots[session.matched] = SlotBytes(salt, sealed.nonce, sealed.ct)
        store.saveBlob(session.blob)
    }

    private fun upsertPeerConversationNoLock(session: Session, u: String): Conversation {
        val v = session.vault ?: error("vault-closed")
        // Conversations are keyed by peer username here, so each user has at most one conversation
        // created through this path.
        val existing = v.conversations.firstOrNull { it.peer == u }
        if (existing != null) {
            return existing
        }

        // A new conversation starts with no messages, unread 0 and a "c_" id; its title and avatar
        // colour come from the username.
        val conv = Conversation(
            id = Seed.newId("c_"),
            title = u,
            isGroup = false,
            participants = listOf(u),
            avatarColor = Seed.avatarColor(u),
            muted = false,
            unread = 0,
            messages = mutableListOf(),
            peer = u,
        )
        // This is a plain list append with no reseal, so callers that need it on disk must reseal
        // themselves.
        v.conversations.add(conv)
        return conv
    }

    /** Append one call record to the active vault and reseal; a vault without an identity records nothing. */
    suspend fun appendCall(session: Session, record: CallRecord) {
        withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext
                // Vaults without an identity skip call history entirely, just as
                // recordOwedReadsNoLock skips receipts.
                if (v.identity == null) return@withContext
                v.calls.add(record)
                resealNoLock(session)
            }
        }
    }

    /**
     * Seals the open slot again under a key derived from the new PIN. It keeps the blob's master
     * salt and the slot's salt, so the other slots and their PINs are unchanged. It returns false
     * if the vault is closed or the save fails.
     */
    suspend fun changePin(session: Session, username: String, password: String, newPin: String): Boolean {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                val v = session.vault ?: return@withContext false
                val matchedIndex = session.matched
                val existingSlot = session.blob.slots[matchedIndex]
                val slotSalt = existingSlot.salt

                // The username and password given here are framed with the new PIN, and the next
                // unlock must use the same three values.
                val ikm = Framing.ikmFor(username, password, newPin)
                val master = Kdf.deriveMaster(ikm, session.blob.masterSalt)
                val newSlotKey = Kdf.deriveSlotKeyBytes(master, slotSalt)
                val plaintext = json.encodeToString(VaultData.serializer(), v).toByteArray()
                val sealed = Slot.encryptSlot(newSlotKey, plaintext)

                // The master key is no longer needed once the slot key exists, so it is wiped
                // before the save is attempted.
                ikm.fill(0)
                master.fill(0)

                val oldSlotKeyRaw = session.slotKeyRaw
                // The new slot bytes are put into the shared blob before saving, because saveBlob
                // writes the blob object as a whole.
                session.blob.slots[matchedIndex] = SlotBytes(slotSalt, sealed.nonce, sealed.ct)
                try {
                    store.saveBlob(session.blob)
                } catch (e: Throwable) {
                    // If the save fails, the previous slot bytes are restored and the new key is
                    // wiped, so the session stays consistent with the old PIN.
                    session.blob.slots[matchedIndex] = existingSlot
                    newSlotKey.fill(0)
                    return@withContext false
                }

                // The session's key is swapped only after a successful save; later reseals then
                // use the key that matches the saved ciphertext, and the old key is zeroed.
                session.slotKeyRaw = newSlotKey
                if (oldSlotKeyRaw != null) oldSlotKeyRaw.fill(0)
                true
            }
        }
    }

    /** Persist the session's current vault state to the slot ciphertext. Runs under `mutex`,
     *  so it serializes against the other mutators. */
    suspend fun reseal(session: Session) {
        withContext(Dispatchers.Default) {
            mutex.withLock { resealNoLock(session) }
        }
    }

    // ── Owed-reads helpers ─────────────────────────────────────────────────────

    /** Return every peer we owe read receipts to, with the owed ids. Under mutex. */
    suspend fun getOwedReads(session: Session): List<OwedRead> {
        return withContext(Dispatchers.Default) {
            mutex.withLock {
                val m = session.vault?.owedReads ?: return@withContext emptyList<OwedRead>()
                // Peers with an empty list are left out, and each id list is copied so the caller
                // does not hold the vault's own list.
                m.entries.mapNotNull { (peer, ids) ->
                    if (ids.isEmpty()) null else OwedRead(peer, ids.toList())
                }
            }
        }
    }

    /** Subtract confirmed ids from the peer's owed-read list. Under mutex. */
    suspend fun clearOwedReads(session: Session, peer: String, ids: List<String>) {
        withContext(Dispatchers.Default) {
            mutex.withLock {
                val m = session.vault?.owedReads ?: return@withContext
                val existing = m[peer] ?: return@withContext
                // Keeps only the ids that were not confirmed. For example, owed [a, b, c] with
                // confirmed [b] leaves [a, c].
                val remaining = existing.filter { it !in ids.toHashSet() }
                // A peer with nothing left is removed from the map, and an empty map is set to
                // null, so no empty owedReads entry is ever saved.
                if (remaining.isEmpty()) m.remove(peer) else m[peer] = remaining.toList()
                if (m.isEmpty()) session.vault?.owedReads = null
                // The vault is sealed again whenever the peer had an entry, even if none of the
                // given ids matched.
                resealNoLock(session)
            }
        }
    }
}
