/*
 * Tests a conversation thread between alice, who is the running app, and bob, a Peer built on
 * AppRule's relay base. Seeding runs before MainActivity starts and saves a PIN with no-PIN mode
 * on, so the app opens straight to the chat list; bob is closed after each test. Each test lets
 * bob act inside openThread and then drives the thread UI. It checks three sides: what is on
 * screen, what bob received, and the messages in alice's in-memory vault read through
 * SessionHolder. Timed messages are checked by calling sweepExpired with a time 30 s ahead instead
 * of waiting.
 */
package com.ralsavan.app

import android.content.ClipboardManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.vault.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Message actions and timed messages in a thread. Alice is the app (no-PIN mode, so the
 * splash opens her vault and goes home); bob is a second client made of the app's ApiClient,
 * WsClient and E2ee.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ThreadTest {
    private val app = AppRule()
    /**
     * Assigned in the seeding rule, after AppRule has run, and closed in that rule's after.
     */
    private lateinit var bob: Peer
    private val accounts = object : ExternalResource() {
        override fun before() {
            createAccount("alice", "password-a")
            ServiceLocator.credStore.savePin("1111")
            // The saved PIN together with isNoPin lets the app open the vault without the keypad.
            ServiceLocator.credStore.isNoPin = true
            bob = Peer(app.base, "bob")
        }
        override fun after() = bob.close()
    }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(accounts).around(compose)

    @Test fun replyQuotesTheMessage() {
        openThread { bob.text("hi alice") }
        actionsOn("hi alice")
        compose.onNodeWithText("Reply").performClick()
        await { seen("Cancel reply") }
        send("hello bob")
        // Alice's bubble shows the quote, and her vault keeps it; the text itself reaches bob.
        await { compose.onAllNodes(hasText("hello bob") and hasText("hi alice")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("hello bob", bob.received()["text"]!!.jsonPrimitive.content)
        val reply = mine().single().replyTo!!
        // The stored reply records who sent the quoted message and a preview of its text.
        assertEquals("bob" to "hi alice", reply.from to reply.preview)
    }

    @Test fun reactionTogglesOnAndOff() {
        openThread { bob.text("hi alice") }
        actionsOn("hi alice")
        compose.onNodeWithText("👍").performClick()
        // The sheet must close, the reaction must show on the bubble, and bob's message must
        // record it as a one-item list.
        await { !seen("Message actions") && seen("👍") && bobs().single().reactions == listOf("👍") }
        actionsOn("hi alice")
        // With the reaction shown there are two 👍 nodes; the ancestor filter picks the one inside
        // the React picker rather than the bubble's.
        compose.onNode(hasText("👍") and hasAnyAncestor(hasContentDescription("React"))).performClick()
        // Tapping the same reaction removes it, leaving reactions null rather than an empty list.
        await { !seen("👍") && bobs().single().reactions == null }
    }

    @Test fun copyPutsTextOnClipboard() {
        openThread { bob.text("hi alice") }
        actionsOn("hi alice")
        compose.onNodeWithText("Copy").performClick()
        await { seen("Copied") }
        // After Copy, the activity's clipboard service must hold a primary clip.
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("hi alice", clip.getItemAt(0).text.toString())
    }

    @Test fun deleteRemovesTheMessage() {
        openThread { bob.text("hi alice") }
        actionsOn("hi alice")
        compose.onNodeWithText("Delete").performClick()
        // With no messages left, the thread shows its empty prompt.
        await { !seen("hi alice") && bobs().isEmpty() && seen("Say hello") }
    }

    @Test fun timerReachesThePeerAndStampsLaterMessages() {
        openThread { bob.text("hi alice") }
        compose.onNodeWithContentDescription("Disappearing messages").performClick()
        await { seen("30 seconds") }
        compose.onNodeWithText("30 seconds").performClick()
        val control = bob.received()
        // Choosing 30 seconds first sends bob a control payload of kind ttl carrying 30 000 ms.
        assertEquals("ttl" to 30_000L, control["kind"]!!.jsonPrimitive.content to control["ttl"]!!.jsonPrimitive.long)
        await { seen("30s") }
        send("timed")
        assertEquals("timed", bob.received()["text"]!!.jsonPrimitive.content)
        assertEquals(30_000L, mine().single().ttl)
        // Bob reads it: his receipt starts her copy's clock, so it counts down and is swept too.
        eventually { mine().single().serverId != null }
        bob.ws!!.sendRead("alice", listOf(mine().single().serverId!!))
        await { mine().single().status == "read" && seen("Disappears in") }
        // The time passed is 30 000 ms past now, so a clock started at the receipt has run out;
        // the sweep must report 1.
        assertEquals(1, runBlocking { ServiceLocator.sync.sweepExpired(SessionHolder.session!!, System.currentTimeMillis() + 30_000) })
        assertTrue(mine().isEmpty())
    }

    @Test fun readTimedMessageCountsDownAndIsSweptWithItsMedia() {
        openThread {
            bob.send("""{"kind":"ttl","ttl":30000}""")
            // Waiting until alice's conversation has taken the 30 s timer makes the media message
            // arrive under it.
            eventually { SessionHolder.session?.vault?.conversations?.any { it.ttl == 30_000L } == true }
            bob.sendMedia("file", "text/plain", "a note".toByteArray(), name = "note.txt")
        }
        // Opening the thread reads the message: its 30 s clock starts and the bubble counts down.
        await { seen("note.txt") && seen("Disappears in 2") }
        assertEquals(30_000L, bobs().single().ttl)
        // The media bytes sit in a file named by the media id under woc.media in the app's files
        // directory.
        val media = File(ServiceLocator.appContext.filesDir, "woc.media/" + bobs().single().media!!.id)
        assertTrue(media.isFile)
        val s = SessionHolder.session!!
        assertEquals(1, runBlocking { ServiceLocator.sync.sweepExpired(s, System.currentTimeMillis() + 30_000) })
        assertTrue(bobs().isEmpty())
        // Sweeping the message also deletes its media file.
        assertFalse(media.exists())
    }

    @Test fun deleteAfterReadGoesOnceRead() {
        openThread { bob.text("burn after reading", deleteAfterRead = true) }
        // The message is opened as the thread shows, and afterwards only an Opened marker remains
        // in place of its text.
        await { seen("Opened") && !seen("burn after reading") }
        val m = bobs().single()
        // The body is emptied and the message is marked opened.
        assertEquals("" to true, m.body to m.opened)
        // The flag travels the other way too.
        compose.onNodeWithContentDescription("Delete after read").performClick()
        send("gone soon")
        assertEquals(true, bob.received()["deleteAfterRead"]!!.jsonPrimitive.boolean)
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun seen(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 15 s, letting idleMain(100) run before each check.
     */
    private fun await(cond: () -> Boolean) = compose.waitUntil(15_000) { idleMain(100); cond() }

    /** Waits for the home screen, lets bob [act], then opens his row in the chat list. */
    private fun openThread(act: () -> Unit) {
        await { seen("Chats") }
        act()
        await { seen("bob") }
        compose.onNodeWithText("bob").performClick()
        // The chat list (its row shows the same preview) stays composed until the navigation ends.
        await { seen("Messages are end-to-end encrypted") && !seen("New chat") }
    }

    private fun actionsOn(text: String) {
        // The long-press timeout runs on the main looper's clock, so the press is held while it moves.
        compose.onNode(hasText(text, substring = true)).performTouchInput { down(center) }
        idleMain(1_000)
        compose.onNode(hasText(text, substring = true)).performTouchInput { up() }
        // The action sheet is recognised by its Message actions label.
        await { seen("Message actions") }
    }

    private fun send(text: String) {
        // onNode requires exactly one editable node, which here is the composer.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    private fun messages(): List<Message> =
        SessionHolder.session?.vault?.conversations?.firstOrNull { it.peer == "bob" }?.messages?.toList().orEmpty()
    private fun bobs() = messages().filter { it.from == "bob" }
    /**
     * Alice's own messages are stored with from set to me.
     */
    private fun mine() = messages().filter { it.from == "me" }
}
