package com.ralsavan.app.vault

import com.ralsavan.app.crypto.Rand
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The vault file's text (what the cloud backup carries) gives back the same blob in another store. */
class VaultStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun blobRoundTripsThroughItsText() {
        val local = VaultStore(File(tmp.root, "woc.vault"))
        assertNull(local.loadBlob())
        val blob = VaultBlob(1, "PBKDF2-SHA256", 600000, "AES-256-GCM", Rand.bytes(16),
            MutableList(3) { SlotBytes(Rand.bytes(16), Rand.bytes(12), Rand.bytes(48)) })
        local.saveBlob(blob)

        val restored = VaultStore(File(tmp.root, "restored.vault"))
        restored.restoreVault(local.readVaultString()!!)
        val back = restored.loadBlob()!!
        assertEquals(listOf(1, "PBKDF2-SHA256", 600000, "AES-256-GCM"), listOf(back.v, back.kdfAlgo, back.kdfIter, back.cipher))
        assertArrayEquals(blob.masterSalt, back.masterSalt)
        blob.slots.zip(back.slots).forEach { (a, b) ->
            assertArrayEquals(a.salt, b.salt); assertArrayEquals(a.nonce, b.nonce); assertArrayEquals(a.ct, b.ct)
        }

        local.clearVault()
        assertFalse(local.hasVault())
        assertNull(local.readVaultString())
    }
}
