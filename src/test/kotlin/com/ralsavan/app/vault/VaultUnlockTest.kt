package com.ralsavan.app.vault

import com.ralsavan.app.crypto.E2ee
import com.ralsavan.app.net.ApiClient
import com.ralsavan.app.net.Backup
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** Vault.unlock opens the slot the key seals, and only the destroy slot scrubs the other two. */
class VaultUnlockTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun keyChoosesItsSlotAndOnlyTheDestroySlotScrubs() = runBlocking {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
        val store = VaultStore(File(tmp.root, "woc.vault"))
        val vault = Vault(store, json)
        vault.setup("alice", PW, "1111", "2222", "3333", E2ee.generateIdentity(), "token")
        val backup = Backup(ApiClient("http://127.0.0.1:9", OkHttpClient(), json), vault, store)
        suspend fun open(pin: String) = (vault.unlock("alice", PW, pin) as? UnlockResult.Open)?.session

        val sealed = store.readVaultString()
        assertSame(UnlockResult.Wrong, vault.unlock("alice", PW, "0000"))
        assertEquals(sealed, store.readVaultString())

        val decoy = open("2222")!!
        assertEquals("Mum", decoy.vault!!.conversations.first().title)
        assertEquals(Backup.NetworkAction.None, backup.openNetworkAction(decoy))
        // The decoy left the other slots alone.
        assertEquals(Backup.NetworkAction.Sync, backup.openNetworkAction(open("1111")!!))

        assertEquals(Backup.NetworkAction.Destroy, backup.openNetworkAction(open("3333")!!))
        assertNull(open("1111"))
        assertNull(open("2222"))
        assertNotNull(open("3333"))
    }

    private companion object {
        const val PW = "correct horse"
    }
}
