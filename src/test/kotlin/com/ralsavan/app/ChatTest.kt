package com.ralsavan.app

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.ralsavan.app.crypto.Envelope
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.service.WocConnectionService
import com.ralsavan.app.session.Credentials
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.ui.screens.activateSession
import com.ralsavan.app.vault.Conversation
import com.ralsavan.app.vault.Session
import com.ralsavan.app.vault.UnlockResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import relay.Relay

/**
 * The chat list, new chat, messaging and the background connection in the app, against the relay
 * stand-in, with "bob" driven by the app's own ApiClient, WsClient and E2ee; then the sync rules
 * they rest on.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app = AppRule()
    private lateinit var bob: Peer
    /** Alice's account (real key 1111) through the shared createAccount, and bob, before the activity starts. */
    private val account = object : ExternalResource() {
        override fun before() {
            createAccount("alice", PASSWORD)
            bob = Peer(app.base, "bob")
        }
        override fun after() = bob.close()
    }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(account).around(compose)

    /** Waits until a node shows [text] (or is described by [desc]); with [present] false, until none does. */
    private fun waitFor(text: String? = null, desc: String? = null, present: Boolean = true) = compose.waitUntil(15_000) {
        idleMain(100)
        val m = if (text != null) hasText(text, substring = true) else hasContentDescription(desc!!)
        compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** The keypad with the real key, to the Chats tab with the socket open. */
    private fun unlock() {
        waitFor("Enter your PIN")
        repeat(4) { compose.onNodeWithText("1").performClick() }
        waitFor("Chats")
        eventually { ServiceLocator.connection.outboundWs()?.isOpen == true }
    }

    private val session: Session get() = SessionHolder.session!!
    private fun conv(title: String): Conversation = session.vault!!.conversations.first { it.title == title }

    /** The chat with bob, started through the app's sync engine (new chat has its own test). */
    private fun startChatWithBob() = runBlocking {
        val s = (ServiceLocator.vault.unlock("alice", PASSWORD, "1111") as UnlockResult.Open).session
        ServiceLocator.sync.startChat(s, ServiceLocator.vault.getServerToken(s)!!, "bob")
    }

    /** The text of a `msg` event from alice, opened by bob. */
    private fun text(msg: List<Any?>) = bob.open(msg[2] as Envelope)["text"]!!.jsonPrimitive.content

    private fun typeAndSend(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test fun j6NewChatFindsTheUser() {
        unlock()
        compose.onNodeWithContentDescription("New chat").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("nobody")
        compose.onNodeWithText("Start chat").performClick()
        waitFor("User not found")
        compose.onNode(hasSetTextAction()).performTextReplacement("@bob")
        compose.onNodeWithText("Start chat").performClick()
        waitFor("Messages are end-to-end encrypted")
        assertEquals(bob.identity.publicB64, ServiceLocator.vault.getContact(session, "bob"))
        assertEquals("bob", conv("bob").peer)
    }

    @Test fun j7SendsEncryptedWithReceiptsHttpFallbackAndLocalNotes() {
        startChatWithBob()
        unlock()
        compose.onNodeWithText("bob").performClick()
        typeAndSend("hello bob")
        val msg = bob.next("msg")
        assertEquals("alice", msg[1])
        assertEquals("hello bob", text(msg))
        val id = msg[3] as String
        eventually { conv("bob").messages.single().serverId == id }
        waitFor(desc = "Sent")
        bob.ws!!.sendStored(listOf(id))
        waitFor(desc = "Delivered")
        bob.ws!!.sendRead("alice", listOf(id))
        eventually { conv("bob").messages.single().status == "read" }

        // Socket down and bob offline: the text goes over HTTP and waits for bob on the relay.
        bob.close()
        ServiceLocator.connection.onServiceDestroyed()
        typeAndSend("are you there")
        eventually { conv("bob").messages.size == 2 && conv("bob").messages.last().serverId != null }
        bob.connect()
        val later = bob.next("msg")
        assertEquals("are you there", text(later))
        assertEquals(conv("bob").messages.last().serverId, later[3])

        // Notes has no peer: the text is only kept in the vault, never given a server id.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Messages are end-to-end encrypted", present = false)
        compose.onNodeWithText("Notes").performClick()
        waitFor("No messages yet")
        typeAndSend("note to self")
        eventually { conv("Notes").messages.any { it.body == "note to self" } }
        assertNull(conv("Notes").messages.single().serverId)
    }

    @Test fun j5IncomingShowsInListAndOpeningSendsReadReceipt() {
        unlock()
        val sent = bob.text("hi alice")
        assertEquals(listOf("delivered", listOf(sent), "alice"), bob.next("delivered"))
        waitFor(desc = "1 unread")
        waitFor("hi alice")
        compose.onNodeWithText("bob").performClick()
        waitFor("Messages are end-to-end encrypted")
        waitFor("hi alice")
        assertEquals(listOf("read", listOf(sent), "alice"), bob.next("read"))
        assertEquals(0, conv("bob").unread)
        // Back on the list, a long press deletes the conversation.
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor("Messages are end-to-end encrypted", present = false)
        // The press is held while the main clock passes the long-press timeout (delays run on Main).
        compose.onNodeWithText("bob").performTouchInput { down(center) }
        idleMain(1_000)
        compose.onNodeWithText("bob").performTouchInput { up() }
        waitFor("Delete")
        compose.onNodeWithText("Delete").performClick()
        waitFor("hi alice", present = false)
        assertTrue(session.vault!!.conversations.none { it.peer == "bob" })
    }

    @Test fun j13LockedNotifiesAndReconnectsAfterADrop() {
        unlock()
        val context = ApplicationProvider.getApplicationContext<WocApp>()
        // The unlock started the foreground service, which shows its ongoing notification.
        val started = shadowOf(context).nextStartedService
        assertEquals(WocConnectionService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(WocConnectionService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("Connected securely", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertNull(SessionHolder.session)
        val dropped = ServiceLocator.connection.outboundWs()
        // The relay closes alice's socket, as on a restart (the stand-in has no call for it).
        fun field(name: String) = Relay::class.java.getDeclaredField(name).apply { isAccessible = true }.get(app.relay)
        @Suppress("UNCHECKED_CAST") val sockets = field("sockets") as Map<String, Set<WebSocket>>
        synchronized(field("lock")) { sockets.getValue("alice").toList() }.forEach { it.close(1001, null) }
        eventually { ServiceLocator.connection.outboundWs().let { it !== dropped && it?.isOpen == true } }
        bob.connect()
        bob.text("while locked")
        val nm = context.getSystemService(NotificationManager::class.java)
        eventually { shadowOf(nm).allNotifications.any { shadowOf(it).contentTitle == "New message" } }
    }

    // ── The rules the jobs rest on, through the sync engine with the app's session ──

    /** Unlocks through activateSession (connection included) and returns bob's conversation. */
    private fun activated(): Session = runBlocking {
        val s = (ServiceLocator.vault.unlock("alice", PASSWORD, "1111") as UnlockResult.Open).session
        activateSession(s, Credentials("alice", PASSWORD))
        eventually { ServiceLocator.connection.outboundWs()?.isOpen == true }
        s
    }

    @Test fun receivedMessagesDedupeByServerIdAndStatusesOnlyMoveForward() = runBlocking {
        val s = activated()
        val env = bob.seal("""{"text":"once","ts":1}""")
        val token = ServiceLocator.vault.getServerToken(s)
        repeat(2) { ServiceLocator.sync.receiveEnvelope(s, "bob", env, "srv-1", 1L, token, null) {} }
        assertEquals(1, conv("bob").messages.size)
        assertEquals(1, conv("bob").unread)

        ServiceLocator.sync.sendText(s, "bob", "status", null, ServiceLocator.connection.outboundWs())
        val id = bob.next("msg")[3] as String
        eventually { conv("bob").messages.last().let { it.serverId == id && it.status == "sent" } }
        val sync = ServiceLocator.sync
        sync.applyReceipt(s, "read", listOf(id), "carol") {}
        assertEquals("sent", conv("bob").messages.last().status)
        sync.applyReceipt(s, "read", listOf(id), "bob") {}
        sync.applyReceipt(s, "delivered", listOf(id), "bob") {}
        assertEquals("read", conv("bob").messages.last().status)
        sync.onAckDelivered(s, conv("bob").messages.last().id, null, false, "unknown recipient")
        assertEquals("read", conv("bob").messages.last().status)
    }

    @Test fun outboxAndOwedReadsGoOutOnTheNextReady() = runBlocking {
        val s = activated()
        val sync = ServiceLocator.sync
        val incoming = bob.text("read me")
        eventually { session.vault!!.conversations.any { it.peer == "bob" && it.unread == 1 } }
        // Neither socket nor token: the text fails and the read receipt stays owed.
        ServiceLocator.connection.onServiceDestroyed()
        assertTrue(!sync.sendText(s, "bob", "queued", null, null))
        assertEquals("failed", conv("bob").messages.last().status)
        sync.markThreadRead(s, conv("bob").id, null, null) {}
        assertEquals(listOf(incoming), ServiceLocator.vault.getOwedReads(s).single().ids)

        ServiceLocator.connection.onActivated(s)
        assertEquals("queued", text(bob.next("msg")))
        assertEquals(listOf("read", listOf(incoming), "alice"), bob.next("read"))
        eventually { conv("bob").messages.last().status == "sent" && s.vault!!.owedReads.isNullOrEmpty() }
    }

    private companion object {
        const val PASSWORD = "password-a"
    }
}
