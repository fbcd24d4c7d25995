/*
 * Checks Ephemeral's purge, remaining-time and consume rules on small vaults built by msg and
 * vault. Purging takes two calls: planPurge only reports message removals, media shreds and
 * tombstone removals, and applyPurge then takes them out of the vault, so the plan is checked
 * before it is applied.
 */
package com.ralsavan.app.vault

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The expiry, purge and view-once rules of [Ephemeral]. */
class EphemeralTest {
    private val week = Ephemeral.SEVEN_DAYS_MS

    private fun msg(
        id: String, expiresAt: Long? = null, media: String? = null,
        once: Boolean? = null, opened: Boolean? = null, viewed: Long? = null, ts: Long = 0,
    ) = Message(
        id, "bob", "text $id", ts, "read", expiresAt = expiresAt,
        media = media?.let { MediaRef("file", id = it) }, once = once, opened = opened, viewed = viewed,
    )

    private fun vault(vararg convs: Pair<String, List<Message>>) = VaultData(
        Profile("alice", 0), Settings("none"),
        convs.map { (id, ms) -> Conversation(id, id, false, listOf(id), "#000000", false, 0, ms.toMutableList(), id) }.toMutableList(),
    )

    @Test fun purgeTakesExpiredMessagesWithTheirMediaAndOldTombstones() {
        // Ten weeks keeps now minus a week positive: oldTomb, viewed at 9 weeks minus 1 ms, is
        // past the week, while graceTomb, viewed at exactly 9 weeks, stays.
        val now = 10 * week
        val v = vault(
            "c1" to listOf(
                msg("expired", expiresAt = now, media = "f1"),
                msg("emptyMedia", expiresAt = 1, media = ""),
                msg("expiredTomb", expiresAt = 1, once = true, opened = true, viewed = 0),
                msg("oldTomb", once = true, opened = true, viewed = now - week - 1),
                msg("oldTombByTs", once = true, opened = true, ts = now - week - 1),
                msg("graceTomb", once = true, opened = true, viewed = now - week),
                msg("unopenedOnce", once = true),
                msg("zeroExpiry", expiresAt = 0),
                msg("live", expiresAt = now + 1),
            ),
            "c2" to listOf(msg("expired")),
        )
        val plan = Ephemeral.planPurge(v, now)
        // A message expiring exactly at now is due, an expired tombstone counts as a message
        // removal, and an expiry of 0 means none.
        assertEquals(listOf("expired", "emptyMedia", "expiredTomb"), plan.messageRemovals.map { it.msgId })
        // Only the ref with a non-empty id, f1, is shredded.
        assertEquals(listOf("f1"), plan.mediaShreds)
        // oldTombByTs has no viewed time, so its ts stands in for it.
        assertEquals(listOf("oldTomb", "oldTombByTs"), plan.tombstoneRemovals.map { it.msgId })
        Ephemeral.applyPurge(v, plan)
        assertEquals(listOf("graceTomb", "unopenedOnce", "zeroExpiry", "live"), v.conversations[0].messages.map { it.id })
        // Removal keys are per conversation: the same message id elsewhere stays.
        assertEquals(listOf("expired"), v.conversations[1].messages.map { it.id })
    }

    @Test fun remainingTimeClampsAtZeroAndIsNullWithoutExpiry() {
        assertEquals(1L, Ephemeral.msRemaining(msg("m", expiresAt = 5_000), 4_999))
        // 5_000 minus 7_000 would be -2_000; it is clamped to 0.
        assertEquals(0L, Ephemeral.msRemaining(msg("m", expiresAt = 5_000), 7_000))
        assertNull(Ephemeral.msRemaining(msg("m", expiresAt = 0), 0))
    }

    @Test fun consumingLeavesATombstoneInPlace() {
        val v = vault("c1" to listOf(msg("a", media = "f1"), msg("b", media = ""), msg("c")))
        assertEquals("f1", Ephemeral.markConsumed(v, "c1", "a", 42).mediaShredId)
        val t = v.conversations[0].messages[0]
        // The tombstone keeps its id, empties body and media, marks once and opened, and records
        // the given time as viewed.
        assertEquals(listOf("a", "", null, true, true, 42L), listOf(t.id, t.body, t.media, t.once, t.opened, t.viewed))
        assertNull(Ephemeral.markConsumed(v, "c1", "b", 42).mediaShredId)
        // An unknown message id gives a result with both fields null.
        assertEquals(Ephemeral.ConsumeResult(null, null), Ephemeral.markConsumed(v, "c1", "missing", 42))
    }
}
