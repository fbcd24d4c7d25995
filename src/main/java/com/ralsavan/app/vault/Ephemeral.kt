package com.ralsavan.app.vault

/**
 * Ephemeral-message lifecycle: expiry checks ([isExpired], [msRemaining]), consuming a once-view
 * message into a tombstone ([markConsumed]), and the purge sweep ([planPurge] / [applyPurge]).
 * Everything works on a message's expiry / once / opened fields and the given `now`.
 */
object Ephemeral {

    /** Separator of the composite "<convId>|<msgId>" keys used by [applyPurge]. */
    private const val KEY_SEP = '|'

    /** Default grace period a consumed once-view tombstone survives before it is removed. */
    const val SEVEN_DAYS_MS: Long = 7L * 24L * 3600L * 1000L

    /** One conversation-scoped message reference. */
    data class MsgKey(val convId: String, val msgId: String)

    /**
     * The result of [planPurge].
     *
     * @property messageRemovals   expired messages to drop.
     * @property mediaShreds       media ids of the expired messages, to be shredded by the caller.
     * @property tombstoneRemovals consumed once-view tombstones past their grace period.
     */
    data class PurgePlan(
        val messageRemovals: List<MsgKey>,
        val mediaShreds: List<String>,
        val tombstoneRemovals: List<MsgKey>,
    ) {
        val isEmpty: Boolean get() =
            messageRemovals.isEmpty() && mediaShreds.isEmpty() && tombstoneRemovals.isEmpty()
    }

    /**
     * Scans the vault without mutating it and lists what has to be destroyed:
     *  - messageRemovals: every message whose expiry has passed,
     *  - mediaShreds: the non-empty media ids of those expired messages,
     *  - tombstoneRemovals: consumed once-view messages older than [tombstoneGraceMs].
     */
    fun planPurge(vault: VaultData?, now: Long, tombstoneGraceMs: Long = SEVEN_DAYS_MS): PurgePlan {
        val messageRemovals = mutableListOf<MsgKey>()
        val mediaShreds = mutableListOf<String>()
        val tombstoneRemovals = mutableListOf<MsgKey>()
        // A null vault yields an empty plan rather than failing.
        if (vault == null) return PurgePlan(messageRemovals, mediaShreds, tombstoneRemovals)

        for (conv in vault.conversations) {
            val convId = conv.id
            for (msg in conv.messages) {
                // Expiry is checked first, so a message that is both expired and a tombstone goes
                // only into messageRemovals and never appears in both lists.
                if (isExpired(msg, now)) {
                    messageRemovals += MsgKey(convId, msg.id)
                    val mediaId = msg.media?.id
                    // Empty or missing media ids are skipped. Ids are not deduplicated, so a media
                    // id shared by two expired messages is listed twice.
                    if (!mediaId.isNullOrEmpty()) mediaShreds += mediaId
                } else if (isTombstone(msg) && now - tombstoneStamp(msg) > tombstoneGraceMs) {
                    // The age must strictly exceed the grace period. With viewed = 1000 and the
                    // seven-day default of 604800000, removal starts at now = 604801001.
                    tombstoneRemovals += MsgKey(convId, msg.id)
                }
            }
        }
        return PurgePlan(messageRemovals, mediaShreds, tombstoneRemovals)
    }

    /** A once-view message that has already been opened. */
    private fun isTombstone(msg: Message?): Boolean =
        msg != null && msg.once == true && msg.opened == true

    /** The instant a tombstone's grace period runs from: when it was viewed, else its timestamp. */
    private fun tombstoneStamp(msg: Message): Long = msg.viewed ?: msg.ts

    /**
     * Removes the plan's message and tombstone removals from the in-memory vault. Media shreds are
     * left to the caller.
     */
    fun applyPurge(vault: VaultData?, plan: PurgePlan) {
        if (vault == null) return
        val removeKeys = mutableSetOf<String>()
        for (k in plan.messageRemovals) removeKeys += "${k.convId}$KEY_SEP${k.msgId}"
        for (k in plan.tombstoneRemovals) removeKeys += "${k.convId}$KEY_SEP${k.msgId}"
        // Nothing to remove, so the conversation scan is skipped.
        if (removeKeys.isEmpty()) return
        for (conv in vault.conversations) {
            // Keys that match no message are ignored, so applying a plan twice is harmless.
            conv.messages.removeAll { "${conv.id}$KEY_SEP${it.id}" in removeKeys }
        }
    }

    /**
     * True once `now` has reached the message's expiry. A message without expiry, or with an
     * expiry <= 0, never expires.
     */
    fun isExpired(msg: Message?, now: Long): Boolean {
        if (msg == null) return false
        val e = msg.expiresAt
        if (e == null || e <= 0L) return false
        // Inclusive: a message whose expiresAt equals now already counts as expired.
        return now >= e
    }

    /**
     * Result of consuming a once-view message: [tombstone] is the blanked record, [mediaShredId] the
     * media id the caller should shred (null if none). Both null if the message wasn't found.
     */
    data class ConsumeResult(val tombstone: Message?, val mediaShredId: String?)

    /**
     * Turns a message into a consumed tombstone in memory: content blanked, media dropped, marked
     * once and opened, viewed at `now`. Does not persist; an unknown conversation or message yields
     * a [ConsumeResult] with nulls.
     */
    fun markConsumed(vault: VaultData?, convId: String, msgId: String, now: Long): ConsumeResult {
        val conv = vault?.conversations?.firstOrNull { it.id == convId }
            ?: return ConsumeResult(null, null)
        val idx = conv.messages.indexOfFirst { it.id == msgId }
        if (idx < 0) return ConsumeResult(null, null)
        val msg = conv.messages[idx]
        /**
         * An empty media id becomes null so the caller is never asked to shred it.
         */
        val mediaShredId = msg.media?.id?.takeIf { it.isNotEmpty() }
        val tombstone = msg.copy(
            body = "",
            media = null,
            once = true,
            opened = true,
            viewed = now,
        )
        /**
         * The record is replaced at the same index, which keeps the message order unchanged.
         */
        conv.messages[idx] = tombstone
        return ConsumeResult(tombstone, mediaShredId)
    }

    /**
     * Milliseconds until the message expires (0 once it has), or null for a message without expiry.
     */
    fun msRemaining(msg: Message?, now: Long): Long? {
        if (msg == null) return null
        val e = msg.expiresAt
        if (e == null || e <= 0L) return null
        val remaining = e - now
        // Clamped at zero: expiresAt 5000 with now 7000 gives 0, not -2000.
        return if (remaining > 0L) remaining else 0L
    }
}
