package com.ralsavan.app.net

import com.ralsavan.app.AppRule
import com.ralsavan.app.createAccount
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.eventually
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.ui.screens.SettingsViewModel
import com.ralsavan.app.ui.screens.activateSession
import com.ralsavan.app.vault.UnlockResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J12: the real vault is uploaded after an unlock and again after a PIN change. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule val app = AppRule()

    private fun backupOnRelay(): String? = runBlocking {
        val token = (ServiceLocator.api.login("alice", PASSWORD) as NetResult.Ok).value
        (ServiceLocator.api.getVault(token) as? NetResult.Ok)?.value
    }

    @Test fun unlockAndPinChangeUploadTheVault() {
        createAccount("alice", PASSWORD)
        val open = runBlocking { ServiceLocator.vault.unlock("alice", PASSWORD, "1111") } as UnlockResult.Open
        runBlocking { activateSession(open.session, SessionHolder.creds!!) }
        eventually { backupOnRelay() == ServiceLocator.store.readVaultString() }
        val before = backupOnRelay()

        var changed: Boolean? = null
        SettingsViewModel().changePin("4444") { changed = it }
        eventually(30_000) { changed != null }
        assertEquals(true, changed)
        assertNotEquals(before, backupOnRelay())
        assertEquals(ServiceLocator.store.readVaultString(), backupOnRelay())
    }

    private companion object {
        const val PASSWORD = "correct horse"
    }
}
