/*
 * Drives PIN unlock for alice, whose real key is set to 1090 at creation so that it differs from
 * the default. The first test walks each key across restarts. The real key opens home with a live
 * connection and a synced backup, and a restart drops the session and zeroes its key bytes. Key
 * 2222 opens a vault whose changes are not uploaded, and 3333 opens one while the relay backup
 * disappears. The second test counts wrong keys and checks that the third removes the vault, the
 * stored sign-in and the relay backup.
 */
package com.ralsavan.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.net.NetResult
import com.ralsavan.app.session.SessionHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PIN unlock (with the cloud backup's upload and wipe): the PIN keypad opens the slot its key seals; leaving the foreground locks. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UnlockTest {
    private val app = AppRule()
    private val account = object : ExternalResource() {
        override fun before() = createAccount("alice", PASSWORD, real = "1090")
    }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(account).around(compose)

    private fun waitText(text: String) = compose.waitText(text)
    private fun enter(key: String, opens: Boolean = true) = compose.enterKey(key, opens)

    private fun stopAndStart() = compose.stopAndStart()
    private fun backupOnRelay() = backupOnRelay("alice", PASSWORD)

    @Test fun keysOpenTheirVaultsAndLeavingLocks() {
        enter("1090")
        waitText("Notes")
        // The outbound socket and the backup sync both finish asynchronously, so they are polled.
        eventually { ServiceLocator.connection.outboundWs()?.isOpen == true }
        eventually { backupOnRelay() == ServiceLocator.store.readVaultString() }

        // No-PIN mode (as Settings stores it): the splash opens home with the stored key.
        ServiceLocator.credStore.savePin("1090")
        ServiceLocator.credStore.isNoPin = true
        stopAndStart()
        waitText("Notes")
        // Clearing the saved PIN after the no-PIN start brings the keypad back on the next
        // restart, which the later key entries rely on.
        ServiceLocator.credStore.clearPin()
        eventually { backupOnRelay() == ServiceLocator.store.readVaultString() }
        val uploaded = backupOnRelay()

        val open = SessionHolder.session!!
        // The test keeps a reference to the key array itself to see what the restart does to it.
        val key = open.slotKeyRaw!!
        stopAndStart()
        assertNull(SessionHolder.session)
        assertNull(open.slotKeyRaw)
        // Every byte of that same array is zero after the restart.
        assertTrue(key.all { it == 0.toByte() })

        enter("2222")
        waitText("Football Fridays")
        compose.onNodeWithText("Mum").assertExists()
        // Under 2222 the socket closes and nothing is uploaded: the local vault changes while the
        // relay keeps the earlier backup.
        eventually { ServiceLocator.connection.outboundWs() == null }
        assertNotEquals(uploaded, ServiceLocator.store.readVaultString())
        assertEquals(uploaded, backupOnRelay())

        stopAndStart()
        enter("3333")
        waitText("Sofia")
        // Opening with 3333 removes the relay backup.
        eventually { backupOnRelay() == null }

        stopAndStart()
        enter("1090", opens = false)
        enter("2222", opens = false)
        // After that, neither 1090 nor 2222 opens, yet a vault is still stored on the device.
        assertNull(SessionHolder.session)
        assertTrue(ServiceLocator.store.hasVault())
    }

    @Test fun thirdWrongKeyDestroysTheAccount() {
        runBlocking {
            val token = (ServiceLocator.api.login("alice", PASSWORD) as NetResult.Ok).value
            // A backup is uploaded first so that its removal can be observed.
            ServiceLocator.api.putVault(token, ServiceLocator.store.readVaultString()!!)
        }
        enter("9999", opens = false)
        enter("9999", opens = false)
        // Two wrong keys leave the vault in place.
        assertTrue(ServiceLocator.store.hasVault())
        enter("9999", opens = false)
        assertFalse(ServiceLocator.store.hasVault())
        assertNull(ServiceLocator.credStore.load())
        eventually { backupOnRelay() == null }
        // The keypad stays; its next entry finds no sign-in and goes to login.
        enter("9999")
        waitText("Welcome back")
    }

    private companion object {
        const val PASSWORD = "correct horse"
    }
}
