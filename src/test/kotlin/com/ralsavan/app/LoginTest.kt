/*
 * Drives the sign-in screen on a device that holds no vault and no stored sign-in, against a relay
 * seeded with two accounts. The rule chain runs AppRule, then the seeding resource, then launches
 * MainActivity, so the accounts exist and the device is emptied before the first screen appears.
 * The single test tries a wrong password, then an account without a backup, then a correct sign-in
 * that restores alice's backup and asks for her PIN. It then repeats the password check with the
 * vault already on the device.
 */
package com.ralsavan.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.net.NetResult
import com.ralsavan.app.session.SessionHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** On a fresh install, signing in restores the vault backup from the relay. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = AppRule()

    /** alice has an account and a backup on the relay, bob an account without one; this device has neither. */
    private val accounts = object : ExternalResource() {
        override fun before() = runBlocking {
            createAccount("alice", PASSWORD)
            // The cast throws if the login fails, so a relay problem fails the setup here rather
            // than somewhere later in the test.
            val token = (ServiceLocator.api.login("alice", PASSWORD) as NetResult.Ok).value
            // The !! requires createAccount to have written a local vault; that string becomes
            // alice's relay backup.
            ServiceLocator.api.putVault(token, ServiceLocator.store.readVaultString()!!)
            ServiceLocator.api.register("bob", PASSWORD, "PK-B")
            // Clearing the vault, the stored credentials and the in-memory session after the
            // upload leaves the relay copy as the only source of alice's vault.
            ServiceLocator.store.clearVault()
            ServiceLocator.credStore.clear()
            SessionHolder.creds = null
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    /**
     * Order matters: the activity is launched by the innermost rule, after the accounts exist.
     * With compose outermost, the first screen would come up before seeding.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(accounts).around(compose)

    /**
     * Polls for up to 20 s, calling idleMain(100) before each count of nodes with the text.
     */
    private fun waitText(text: String) =
        compose.waitUntil(20_000) { idleMain(100); compose.onAllNodesWithTextCount(text) > 0 }

    private fun signIn(user: String, password: String) {
        // Matching on the set-text action picks the input field rather than other nodes showing
        // that label. Replacement clears the previous attempt's entry, so repeated sign-ins don't
        // append.
        compose.onNode(hasSetTextAction() and hasText("Username")).performTextReplacement(user)
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement(password)
        // The button is scrolled into view first because the form may extend below the screen.
        compose.onNodeWithText("Sign in").performScrollTo().performClick()
    }

    @Test fun signInRestoresTheBackup() {
        waitText("I have an account")
        compose.onNodeWithText("I have an account").performScrollTo().performClick()
        waitText("Welcome back")

        signIn("alice", "wrong password")
        waitText("Wrong username or password.")
        signIn("bob", PASSWORD)
        waitText("No backup was found for this account.")

        signIn("alice", PASSWORD)
        waitText("Enter your PIN")
        // The credentials are already stored once the PIN keypad shows, before any key is typed.
        assertEquals("alice", ServiceLocator.credStore.load()?.username)
        "1111".forEach { compose.onNodeWithText(it.toString()).performClick() }
        waitText("Notes")

        // With the vault on this device, the relay still checks the password before it is stored.
        ServiceLocator.credStore.clear()
        SessionHolder.creds = null
        // With no stored sign-in, the restart lands on the login screen even though the vault is
        // now on the device.
        compose.stopAndStart()
        waitText("Welcome back")
        signIn("alice", "wrong password")
        waitText("Wrong username or password.")
        // A rejected password leaves nothing stored.
        assertNull(ServiceLocator.credStore.load())
        signIn("alice", PASSWORD)
        waitText("Enter your PIN")
        assertEquals("alice", ServiceLocator.credStore.load()?.username)
    }

    private companion object {
        const val PASSWORD = "correct horse"
    }
}
