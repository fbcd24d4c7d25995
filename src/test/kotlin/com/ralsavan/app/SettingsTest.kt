/*
 * Exercises the Settings tab for alice, who is created before MainActivity launches because of the
 * rule order. Each test unlocks with the default key 1111 and opens Settings. It then checks both
 * the screen and the state behind it: the credential store's no-PIN flag, the local vault string
 * against the relay's backup, and what remains after deletion. Restarts through stopAndStart show
 * which screen the app opens next. Writes that may finish after the UI updates are polled with
 * eventually.
 */
package com.ralsavan.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.vault.UnlockResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Settings tab turns the PIN off and on, changes the PIN and deletes the account. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = AppRule()
    private val account = object : ExternalResource() {
        override fun before() = createAccount("alice", PASSWORD)
    }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(account).around(compose)

    private fun waitText(text: String) = compose.waitText(text)
    /**
     * The opens flag says whether the key is expected to unlock; it is passed through to enterKey
     * unchanged.
     */
    private fun enter(key: String, opens: Boolean = true) = compose.enterKey(key, opens)

    /** Unlocks with the real key and opens the Settings tab. */
    private fun openSettings(key: String = "1111") {
        enter(key)
        waitText("Notes")
        compose.onNodeWithText("Settings").performClick()
        // Delete account appears only on the Settings tab, so seeing it confirms the tab switch.
        waitText("Delete account")
    }

    private fun stopAndStart() = compose.stopAndStart()
    private fun backupOnRelay() = backupOnRelay("alice", PASSWORD)

    @Test fun pinOffOpensHomeAtStartAndOnBringsTheKeypadBack() {
        openSettings()
        // Turning the PIN off goes through a confirmation dialog, and the switch flips only after
        // Turn off is pressed.
        compose.onNodeWithText("Require PIN").assertIsOn().performClick()
        waitText("Turn off PIN?")
        compose.onNodeWithText("Turn off").performClick()
        compose.onNodeWithText("Require PIN").assertIsOff()
        // The flag is polled because it may be saved after the switch redraws.
        eventually { ServiceLocator.credStore.isNoPin }

        stopAndStart()
        waitText("Notes")
        // In no-PIN mode the restart goes straight home, so no keypad prompt is composed at all.
        assertEquals(0, compose.onAllNodesWithTextCount("Enter your PIN"))
        compose.onNodeWithText("Settings").performClick()
        // Turning the PIN back on goes through no dialog here; the store's flag must follow.
        compose.onNodeWithText("Require PIN").assertIsOff().performClick()
        eventually { !ServiceLocator.credStore.isNoPin }

        stopAndStart()
        waitText("Enter your PIN")
    }

    /**
     * 320dp wide: in Robolectric a Compose dialog holding a text field never gets idle in a window
     * wider than that (robolectric/robolectric#8460), whatever the dialog's own code.
     */
    @Config(qualifiers = "w320dp-h780dp")
    @Test fun changedPinOpensTheRealVaultAndIsBackedUp() {
        openSettings()
        // Waiting for the backup to match the local vault first makes before a synced snapshot, so
        // the later inequality can only come from the PIN change.
        eventually { backupOnRelay() == ServiceLocator.store.readVaultString() }
        val before = backupOnRelay()
        compose.onNodeWithText("Change PIN").performClick()
        compose.onNode(hasSetTextAction() and hasText("New PIN")).performTextReplacement("4444")
        compose.onNode(hasSetTextAction() and hasText("Confirm new PIN")).performTextReplacement("4445")
        compose.onNodeWithText("Change").performClick()
        // A new PIN of 4444 with a confirmation of 4445 is rejected, and the dialog stays open for
        // a corrected confirmation.
        waitText("PINs don't match.")
        compose.onNode(hasSetTextAction() and hasText("Confirm new PIN")).performTextReplacement("4444")
        compose.onNodeWithText("Change").performClick()
        // The change counts as accepted once the dialog closes, seen as its Confirm new PIN field
        // leaving the tree.
        compose.waitUntil(20_000) { idleMain(100); compose.onAllNodesWithTextCount("Confirm new PIN") == 0 }
        eventually { backupOnRelay() == ServiceLocator.store.readVaultString() }
        assertNotEquals(before, backupOnRelay())

        stopAndStart()
        // After the change the old key 1111 no longer opens, while the new key 4444 does.
        enter("1111", opens = false)
        enter("4444")
        waitText("Notes")
        // Restarting again puts the app back at the keypad before the slots are opened directly
        // below.
        stopAndStart()
        waitText("Enter your PIN")
        // Unlocks directly through the vault with alice's password. The as? cast and the safe
        // calls turn any result other than Open into null, so a wrong slot fails the assertion
        // instead of throwing.
        fun opens(pin: String) = runBlocking {
            (ServiceLocator.vault.unlock("alice", PASSWORD, pin) as? UnlockResult.Open)?.session?.vault?.conversations?.first()?.title
        }
        // The other two keys still open their own slots, whose first conversations are Mum and
        // Sofia.
        assertEquals("Mum", opens("2222"))
        assertEquals("Sofia", opens("3333"))
    }

    @Test fun deletingTheAccountLeavesNothingAndShowsSetup() {
        openSettings()
        // Waiting for a backup first means the final null check shows that deletion removed it,
        // not that it never existed.
        eventually { backupOnRelay() != null }
        compose.onNodeWithText("Delete account").performClick()
        waitText("Delete account?")
        compose.onNodeWithText("Delete").performClick()
        waitText("Create your identity")
        // Deletion clears the local vault, the stored sign-in and the session, and the relay copy
        // is then polled until it is gone.
        assertFalse(ServiceLocator.store.hasVault())
        assertNull(ServiceLocator.credStore.load())
        assertNull(SessionHolder.session)
        eventually { backupOnRelay() == null }
    }

    private companion object {
        const val PASSWORD = "correct horse"
    }
}
