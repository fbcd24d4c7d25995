/*
 * Runs whole calls through MainActivity's Compose UI between alice, the app under test, and bob, a
 * Peer built on app.base. The rule chain fixes the order: AppRule first, then the account rule
 * that creates bob and alice's vault before the activity launches, then the compose rule. Each
 * test clicks call controls, waits for on-screen text while the main looper idles, reads the
 * signals bob receives through await, and checks the call records alice's vault keeps. bob is
 * closed after each test even if it fails.
 */
package com.ralsavan.app.calls

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.media.AudioManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ralsavan.app.AppRule
import com.ralsavan.app.MainActivity
import com.ralsavan.app.Peer
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.createAccount
import com.ralsavan.app.eventually
import com.ralsavan.app.idleMain
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.vault.UnlockResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Calls in the app against the relay stand-in: alice (the app, no-PIN mode, a chat with bob) calls
 * and is called by bob, a second client made of the app's own ApiClient, WsClient, E2ee and
 * CallEngine over the org.webrtc stand-in.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = AppRule()
    private lateinit var bob: Peer
    /**
     * bob is built before signUp because signUp stores bob's public key as alice's contact.
     */
    private val account = TestRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                bob = Peer(app.base, "bob")
                signUp()
                try { base.evaluate() } finally { bob.close() }
            }
        }
    }
    /**
     * Innermost of the three rules, so the activity launches only after the vault holds alice's
     * account and her chat with bob.
     */
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(account).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun voiceCallRingsConnectsAndHangsUp() {
        openThread()
        compose.onNodeWithContentDescription("Voice call").performClick()
        // Ringing… shows before bob has the offer; await then waits until the offer reaches bob.
        waitText("Ringing…")
        val offer = bob.await("offer")
        assertEquals("voice", offer.callKind)
        // bob accepts through his engine for the offer's call id; the 0:01 timer shows only once
        // the call has connected and a second has passed.
        bob.engines.getValue(offer.callId!!).accept()
        waitText("0:01")
        compose.onNodeWithContentDescription("Mute").performClick()
        waitText("Unmute")
        val audio = compose.activity.getSystemService(AudioManager::class.java)!!
        // Speakerphone starts off, so the click that follows is what turns it on.
        assertTrue(!audio.isSpeakerphoneOn)
        compose.onNodeWithContentDescription("Speaker").performClick()
        waitFor { audio.isSpeakerphoneOn }
        compose.onNodeWithContentDescription("Hang up").performClick()
        // Hanging up a connected call tells bob completed.
        assertEquals("completed", bob.await("bye").reason)
        waitText("Call ended")
        waitFor { logged().size == 1 }
        val rec = logged().single()
        assertEquals(listOf("bob", "out", "completed"), listOf(rec.peer, rec.direction, rec.status))
        // At least one second, because the test waited for 0:01 before hanging up.
        assertTrue(rec.durationMs >= 1000)
    }

    @Test fun incomingVideoCallRingsAndIsAcceptedOrDeclined() {
        // The permissions are granted before the call arrives.
        grantCallPermissions()
        waitHome()
        // bob.call returns bob's engine, which the test keeps to read its state and to hang up.
        val first = bob.call(video = true)
        waitText("Incoming video call")
        val nm = context.getSystemService(NotificationManager::class.java)!!
        // Waits for the notification posted under id 4201 and checks its title; after Accept that
        // same id must have no notification.
        waitFor { shadowOf(nm).getNotification(4201) != null }
        assertEquals("Incoming call", shadowOf(shadowOf(nm).getNotification(4201)).contentTitle)
        compose.onNodeWithContentDescription("Accept").performClick()
        waitText("0:01")
        assertNull(shadowOf(nm).getNotification(4201))
        assertEquals(CallState.IN_CALL, first.state.value.state)
        compose.onNodeWithContentDescription("Camera off").performClick()
        waitText("Camera on")
        first.hangup()
        waitText("Call ended")
        // The test waits for the call manager to return to IDLE before bob calls a second time.
        waitFor { ServiceLocator.callManager.state.value.state == CallState.IDLE }

        val second = bob.call(video = true)
        waitText("Incoming video call")
        compose.onNodeWithContentDescription("Decline").performClick()
        assertEquals("declined", bob.await("bye").reason)
        waitFor { second.state.value.state == CallState.ENDED }
        waitFor { logged().size == 2 }
        // The vault lists records in the order they were logged, oldest first.
        assertEquals(listOf("completed", "declined"), logged().map { it.status })

        // The Calls tab: newest first.
        waitFor { ServiceLocator.callManager.state.value.state == CallState.IDLE }
        compose.onNodeWithText("Calls").performClick()
        waitText("Declined")
        // Row positions on screen: exactly two rows name bob, one per call.
        val rows = compose.onAllNodesWithText("bob").fetchSemanticsNodes().map { it.positionInRoot.y }
        val declined = compose.onNodeWithText("Declined").fetchSemanticsNode().positionInRoot.y
        val completed = compose.onNodeWithText("Completed", substring = true).fetchSemanticsNode().positionInRoot.y
        assertEquals(2, rows.size)
        // A smaller y is higher on screen, so the newer declined call is listed above the
        // completed one.
        assertTrue(declined < completed)
    }

    /** The ring timer runs on a real dispatcher's delay, so this waits the 35 s out. */
    @Test fun unansweredCallEndsNoAnswerAndAnOfferMeanwhileIsBusy() {
        // A third client, closed in finally even when an assertion fails.
        val carol = Peer(app.base, "carol")
        try {
            openThread()
            compose.onNodeWithContentDescription("Voice call").performClick()
            waitText("Ringing…")
            bob.await("offer")
            // carol calls while alice's own call is still ringing out, and carol is answered busy.
            carol.call(video = false)
            assertEquals("busy", carol.await("bye").reason)
            // The timeout is widened past the ring timeout, which here runs on a real clock.
            waitText("No answer", CallEngine.RING_TIMEOUT_MS + 10_000)
            // On no answer, the callee is told cancelled.
            assertEquals("cancelled", bob.await("bye").reason)
            waitFor { logged().size == 2 }
            // carol's refused offer is logged as missed and started after alice's call, so it
            // comes first in descending startedAt order.
            assertEquals(listOf("carol" to "missed", "bob" to "no_answer"), logged().sortedByDescending { it.startedAt }.map { it.peer to it.status })
        } finally {
            carol.close()
        }
    }

    // ---- helpers ------------------------------------------------------------

    private fun logged() = SessionHolder.session?.vault?.calls.orEmpty().toList()

    /** Waits for [cond] while the main looper and the compose clock run (overlay effects, timers). */
    private fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) = compose.waitUntil(timeoutMs) { idleMain(100); cond() }

    /**
     * Passes once any node carries the text.
     */
    private fun waitText(text: String, timeoutMs: Long = 15_000) =
        waitFor(timeoutMs) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Home is open and the relay socket is up (the relay drops signals to anyone offline). */
    private fun waitHome() {
        waitText("Chats")
        // The check repeats until alice's outbound socket is open.
        eventually { ServiceLocator.connection.outboundWs()?.isOpen == true }
    }

    /**
     * Granted on the application context, before any call screen asks for them.
     */
    private fun grantCallPermissions() =
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    private fun openThread() {
        grantCallPermissions()
        waitHome()
        waitText("bob")
        compose.onNodeWithText("bob").performClick()
        // The end-to-end banner shows that the thread with bob is open.
        waitText("Messages are end-to-end encrypted")
    }

    /** alice's account through the app's own classes, in no-PIN mode, with bob as a contact and a chat. */
    private fun signUp() {
        // PIN 1111 is saved and no-PIN mode set; unlock uses that same PIN and must return Open,
        // or the cast throws.
        createAccount("alice", PASSWORD)
        ServiceLocator.credStore.savePin("1111")
        ServiceLocator.credStore.isNoPin = true
        runBlocking {
            val s = (ServiceLocator.vault.unlock("alice", PASSWORD, "1111") as UnlockResult.Open).session
            // bob is added as a contact and given a conversation, and reseal is called last, after
            // both edits.
            ServiceLocator.vault.setContact(s, "bob", bob.identity.publicB64)
            ServiceLocator.vault.upsertPeerConversation(s, "bob")
            ServiceLocator.vault.reseal(s)
        }
    }

    private companion object {
        /**
         * The same password signUp passes to createAccount and to unlock.
         */
        const val PASSWORD = "password-a"
    }
}
