/*
 * Sets up a vault in a temporary file with three PINs, opens each slot, and checks their
 * positions, creation times, onOpen settings and seeded chats; setup is then repeated on the same
 * store to see the real slot move.
 */
package com.ralsavan.app.vault

import com.ralsavan.app.crypto.E2ee
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** VaultSetupBlock: shuffled slot positions; decoy and destroy seeded with past chats and backdated. */
class VaultSetupTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun slotsAreShuffledSeededAndBackdated() = runBlocking {
        val vault = Vault(VaultStore(File(tmp.root, "woc.vault")), Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false })
        suspend fun setup() = vault.setup("alice", PW, "1111", "2222", "3333", E2ee.generateIdentity(), "token")
        // The cast throws if the PIN does not open a slot.
        suspend fun open(pin: String) = (vault.unlock("alice", PW, pin) as UnlockResult.Open).session

        // before and after bracket setup, so the stored times can be checked against it.
        val before = System.currentTimeMillis()
        setup()
        val after = System.currentTimeMillis()
        val real = open("1111")
        val decoy = open("2222")
        val destroy = open("3333")
        assertEquals(setOf(0, 1, 2), setOf(real.matched, decoy.matched, destroy.matched))
        assertTrue(real.vault!!.profile.createdAt in before..after)
        assertEquals(listOf("none", "none", "scrubOthers"), listOf(real, decoy, destroy).map { it.vault!!.settings.onOpen })
        for (s in listOf(decoy, destroy)) {
            // Decoy and destroy profiles are backdated by 7 to 45 days, between before minus 45
            // days and after minus 7 days.
            assertTrue(s.vault!!.profile.createdAt in before - 45 * DAY..after - 7 * DAY)
            for (c in s.vault!!.conversations) {
                val ts = c.messages.map { it.ts }
                // The title labels a failure; seeded messages must be in ascending order and
                // predate the end of setup.
                assertTrue(c.title, ts.isNotEmpty() && ts == ts.sorted() && ts.last() < after)
            }
        }

        // The real key's slot moves between setups (a fixed position would name it).
        val positions = mutableSetOf(real.matched)
        // Setups stop once a second position appears; twenty without one fail the next assertion.
        repeat(20) { if (positions.size < 2) { setup(); positions += open("1111").matched } }
        assertEquals(2, positions.size)
    }

    private companion object {
        const val PW = "correct horse"
        const val DAY = 86_400_000L
    }
}
