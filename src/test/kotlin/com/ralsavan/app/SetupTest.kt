/*
 * Walks the setup wizard end to end with no account seeded, so the app opens on Create your
 * identity. Bob is registered on the relay first so that his name is taken. The test then checks
 * each page's validation: the username, the password length and match, and the key pages, where
 * every key is entered twice and must differ from the others. A failed registration must return to
 * the first page without writing anything. The retry as alice must leave stored credentials and a
 * three-slot vault, where only the slot opened by 1111 holds Notes and the identity the relay has
 * for her.
 */
package com.ralsavan.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.net.NetResult
import com.ralsavan.app.session.Credentials
import com.ralsavan.app.vault.UnlockResult
import com.ralsavan.app.vault.VaultData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The setup wizard registers the account, seals the three-slot vault and stores the sign-in. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val app = AppRule()
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Polls until a node with the text exists; the registration steps pass a longer timeout.
     */
    private fun waitText(text: String, timeoutMs: Long = 20_000) =
        compose.waitUntil(timeoutMs) { idleMain(100); compose.onAllNodesWithTextCount(text) > 0 }

    /**
     * Matches the editable field with that label, not other text nodes.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Types each PIN digit by digit on the keypad and waits for idle between PINs. A page that
     * advances after one PIN is then composed before the next one is typed.
     */
    private fun keys(vararg pins: String) = pins.forEach { pin ->
        pin.forEach { compose.onNodeWithText(it.toString()).performClick() }
        compose.waitForIdle()
    }

    /**
     * Unlocks alice's vault with the given key. The cast throws if the key opens no slot, and the
     * vault must be present.
     */
    private fun open(pin: String): VaultData = runBlocking {
        (ServiceLocator.vault.unlock("alice", PASSWORD, pin) as UnlockResult.Open).session.vault!!
    }

    @Test fun wizardCreatesTheAccount() {
        runBlocking { ServiceLocator.api.register("bob", PASSWORD, "PK-B") }
        waitText("Create your identity")
        field("Username").performTextReplacement("wolf-1")
        // wolf-1 is flagged with an error on the username field.
        field("Username").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        field("Password").performTextReplacement("short")
        waitText("Password must be at least 8 characters.")
        field("Password").performTextReplacement(PASSWORD)
        field("Confirm password").performTextReplacement("$PASSWORD!")
        waitText("Passwords don't match.")
        // Continue stays disabled while the confirmation differs from the password.
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        field("Confirm password").performTextReplacement(PASSWORD)
        field("Username").performTextReplacement("bob")
        compose.onNodeWithText("Continue").performScrollTo().assertIsEnabled().performClick()

        waitText("Your keys")
        // Each key is entered and then confirmed, so 1111 followed by 1211 is a mismatch.
        keys("1111", "1211")
        waitText("Keys don't match.")
        // The first two entries set and confirm 1111; the third starts the next key with the same
        // value and is refused.
        keys("1111", "1111", "1111")
        waitText("That key is already used.")
        // 2222 twice and 3333 twice fill the two remaining keys, making three in all.
        keys("2222", "2222", "3333", "3333")
        waitText("Keys ready")
        compose.onNodeWithText("Create account").performScrollTo().performClick()

        // bob is taken on the relay: back on page 1, flagged, nothing written.
        waitText("That username is taken.", 60_000)
        field("Username").assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        assertFalse(ServiceLocator.store.hasVault())
        assertNull(ServiceLocator.credStore.load())

        field("Username").performTextReplacement("alice ") // checked and registered trimmed
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        waitText("Keys ready")
        compose.onNodeWithText("Create account").performScrollTo().performClick()
        waitText("All set", 60_000)
        // The profile shows @alice, so the trailing space typed above was dropped.
        compose.onNodeWithText("@alice").assertExists()
        compose.onNodeWithText("Enter").performScrollTo().performClick()
        waitText("Enter your PIN")

        assertEquals(Credentials("alice", PASSWORD), ServiceLocator.credStore.load())
        // One slot for each of the three keys entered in the wizard.
        assertEquals(3, ServiceLocator.store.loadBlob()!!.slots.size)
        val real = open("1111")
        assertEquals(listOf("Notes"), real.conversations.map { it.title })
        val pubkey = runBlocking { ServiceLocator.api.lookupUser(real.serverToken!!, "alice") }
        // The public key the relay returns for alice must equal the identity key held in the real
        // slot.
        assertEquals(real.identity!!.publicB64, (pubkey as NetResult.Ok).value)
        val decoy = open("2222")
        assertTrue(decoy.conversations.any { it.title == "Mum" } && decoy.identity == null)
        val destroy = open("3333")
        assertTrue(destroy.conversations.any { it.title == "Sofia" } && destroy.identity == null)
    }

    private companion object {
        const val PASSWORD = "correct horse"
    }
}
