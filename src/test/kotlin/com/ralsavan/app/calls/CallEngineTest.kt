/*
 * Drives CallEngine on the test scheduler's virtual clock through a Rig that hands the engine a
 * recording Conn and captures the RtcEvents it registers, so a test can fire onConnected itself.
 * Each Rig owns one engine for call id c1, collects every envelope it sends, and runs it on the
 * test's backgroundScope, so ring timers and duration tickers are cancelled when runTest finishes.
 * The engine's work runs as coroutines on that scope, so each action is followed by advanceTimeBy
 * or runCurrent before the test asserts the state snapshot or the last signal sent.
 */
package com.ralsavan.app.calls

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * CallEngine's state rules on virtual time, over a recording RtcConnection. Under Robolectric
 * because runTest looks up Dispatchers.Main, whose Android factory would fail outside the sandbox.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CallEngineTest {
    /**
     * Records only what the assertions read: the remote description, the remote candidates in
     * arrival order, and whether close ran. Every setup call succeeds, so the engine never takes a
     * failure path here.
     */
    private class Conn : RtcConnection {
        val remoteIce = mutableListOf<IceCandidateJson>()
        var remote: SdpDescription? = null
        var closed = false
        override suspend fun start(video: Boolean) = true
        override suspend fun createOffer() = SdpDescription("offer", "v=0 offer")
        override suspend fun createAnswer() = SdpDescription("answer", "v=0 answer")
        override suspend fun setRemote(sdp: SdpDescription): Boolean { remote = sdp; return true }
        override suspend fun addRemoteIce(candidate: IceCandidateJson) { remoteIce += candidate }
        override fun setMicMuted(muted: Boolean) = Unit
        override fun setCameraEnabled(on: Boolean) = Unit
        override suspend fun switchCamera() = Unit
        override fun close() { closed = true }
    }

    /** One engine on the test's virtual clock, with what it sent and its connection. */
    private class Rig(test: TestScope) {
        val sent = mutableListOf<CallSignalEnvelope>()
        /**
         * Both are set only when the engine asks the factory for a connection; reading either
         * before that throws, being lateinit.
         */
        lateinit var conn: Conn
        lateinit var events: RtcEvents
        val engine = CallEngine(
            callId = "c1",
            peer = "bob",
            rtcConfig = RelayIceConfig(emptyList()),
            rtcFactory = object : RtcConnectionFactory {
                override fun create(config: RelayIceConfig, events: RtcEvents): RtcConnection {
                    this@Rig.events = events
                    return Conn().also { conn = it }
                }
            },
            sendSignal = { sent += it },
            scope = test.backgroundScope,
            now = { test.testScheduler.currentTime },
        )
        val snap get() = engine.state.value
        /**
         * Type and reason of the latest envelope; throws if nothing has been sent yet.
         */
        val lastSent get() = sent.last().signalType to sent.last().reason
    }

    /**
     * An incoming offer for the same call id every Rig's engine uses; its callKind of video is
     * what makes snap.video true in the candidate test.
     */
    private val offer = CallSignalEnvelope(signalType = "offer", callId = "c1", sdp = SdpDescription("offer", "v=0 peer"), callKind = "video")

    @Test fun ringTimeoutEndsAnUnansweredCallOnlyWhileRinging() = runTest {
        val out = Rig(this)
        out.engine.placeCall(video = false)
        // The two steps bracket the timeout: at RING_TIMEOUT_MS - 1 the call still rings, and at
        // RING_TIMEOUT_MS + 1 it has ended.
        advanceTimeBy(CallEngine.RING_TIMEOUT_MS - 1)
        assertEquals(CallState.OUTGOING, out.snap.state)
        advanceTimeBy(2)
        assertEquals(CallState.ENDED to "no_answer", out.snap.state to out.snap.reason)
        // The callee is told cancelled while the caller's own reason is no_answer.
        assertEquals("bye" to "cancelled", out.lastSent)
        assertTrue(out.conn.closed)

        val inc = Rig(this)
        inc.engine.onSignal(offer)
        // An incoming call left ringing ends as missed, and the caller is told missed too.
        advanceTimeBy(CallEngine.RING_TIMEOUT_MS + 1)
        assertEquals(CallState.ENDED to "missed", inc.snap.state to inc.snap.reason)
        assertEquals("bye" to "missed", inc.lastSent)

        // A connected call outlives the ring timeout and counts its seconds.
        val live = Rig(this)
        live.engine.placeCall(video = false)
        advanceTimeBy(10_000)
        // Connected at 10 s of virtual time, then 60.5 s more: at 70.5 s the call is past the ring
        // timeout yet stays IN_CALL, and the duration counts whole seconds from connection, so 60
        // rather than 70.
        live.events.onConnected()
        advanceTimeBy(60_500)
        assertEquals(CallState.IN_CALL to 60, live.snap.state to live.snap.durationSec)
    }

    @Test fun endReasonsFollowThePhase() = runTest {
        // runCurrent lets placeCall's coroutine run before the test acts on the call.
        fun placed() = Rig(this).also { it.engine.placeCall(video = false); runCurrent() }

        val cancelled = placed()
        // Hanging up before the peer answers ends the call as cancelled.
        cancelled.engine.hangup()
        runCurrent()
        assertEquals("cancelled", cancelled.snap.reason)
        assertEquals("bye" to "cancelled", cancelled.lastSent)

        val completed = placed()
        completed.events.onConnected()
        runCurrent()
        // Hanging up after onConnected ends the call as completed instead.
        completed.engine.hangup()
        runCurrent()
        assertEquals("completed", completed.snap.reason)

        val busy = placed()
        // A bye from the peer ends the call with the peer's own reason.
        busy.engine.onSignal(CallSignalEnvelope(signalType = "bye", callId = "c1", reason = "busy"))
        runCurrent()
        assertEquals(CallState.ENDED to "busy", busy.snap.state to busy.snap.reason)

        // Ringing: hanging up declines, and a second offer meanwhile is answered busy.
        val ringing = Rig(this)
        ringing.engine.onSignal(offer)
        // A second offer while the first still rings is answered with a busy bye, and the ringing
        // call stays INCOMING.
        ringing.engine.onSignal(offer)
        runCurrent()
        assertEquals("bye" to "busy", ringing.lastSent)
        assertEquals(CallState.INCOMING, ringing.snap.state)
        ringing.engine.hangup()
        runCurrent()
        assertEquals("declined", ringing.snap.reason)
        assertEquals("bye" to "declined", ringing.lastSent)
    }

    @Test fun candidatesBeforeTheRemoteDescriptionAreAppliedAfterIt() = runTest {
        val rig = Rig(this)
        val cand = IceCandidateJson("candidate:1 1 udp 1 127.0.0.1 3478 typ relay", "0", 0)
        rig.engine.onSignal(offer)
        // This candidate arrives while the call is still ringing, before any remote description
        // exists.
        rig.engine.onSignal(CallSignalEnvelope(signalType = "ice", callId = "c1", candidate = cand))
        runCurrent()
        assertEquals(CallState.INCOMING, rig.snap.state)
        assertTrue(rig.snap.video)
        // After accept, both the offer's SDP and the early candidate have reached the connection.
        rig.engine.accept()
        runCurrent()
        assertEquals(offer.sdp, rig.conn.remote)
        assertEquals(listOf(cand), rig.conn.remoteIce)
        // single() also proves that nothing but the answer was sent: no busy reply and no other
        // signal.
        assertEquals("answer", rig.sent.single().signalType)
        assertEquals(CallState.CONNECTING, rig.snap.state)
    }
}
