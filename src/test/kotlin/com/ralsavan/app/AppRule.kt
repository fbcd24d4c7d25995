package com.ralsavan.app

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.core.app.ApplicationProvider
import com.ralsavan.app.calls.CallEngine
import com.ralsavan.app.calls.CallSignal
import com.ralsavan.app.calls.CallSignalEnvelope
import com.ralsavan.app.calls.WebRtcConnection
import com.ralsavan.app.chat.MediaDescriptor
import com.ralsavan.app.chat.TextPayload
import com.ralsavan.app.crypto.E2ee
import com.ralsavan.app.crypto.Envelope
import com.ralsavan.app.crypto.MediaCrypto
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.net.ApiClient
import com.ralsavan.app.net.NetResult
import com.ralsavan.app.net.WsClient
import com.ralsavan.app.net.WsHandlers
import com.ralsavan.app.session.SessionHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import relay.Relay
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

/**
 * Starts the stand-in relay on a free loopback port, points the app at it (the `woc.relay`
 * setting) and builds ServiceLocator afresh for this test's Application: Robolectric keeps
 * objects between tests, so WocApp's own init would otherwise hold an earlier test's files.
 * Goes outside the compose rule, so the activity starts on the fresh services.
 */
class AppRule : TestRule {
    val relay = Relay()
    lateinit var base: String

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            this@AppRule.base = relay.start()
            System.setProperty(ServiceLocator.RELAY_PROPERTY, this@AppRule.base)
            ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(ServiceLocator, false)
            ServiceLocator.init(ApplicationProvider.getApplicationContext())
            try {
                base.evaluate()
            } finally {
                runCatching { ServiceLocator.connection.shutdown() }
                SessionHolder.lock()
                relay.shutdown()
            }
        }
    }
}

/** Runs the main looper's clock forward (the unlock screen's minimum delay, navigation). */
fun idleMain(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Polls [cond] until it holds (background socket and IO work), idling the main looper between tries. */
fun eventually(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        idleMain(50)
        Thread.sleep(50)
    }
}

/** How many nodes show [text] now (for waitUntil). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size

/**
 * Creates an account the way the setup wizard's last step does (SetupViewModel: register with the
 * relay, seal the three slots, store the sign-in), without driving the wizard's pages.
 */
fun createAccount(user: String, password: String, real: String = "1111", decoy: String = "2222", destroy: String = "3333") {
    val vm = com.ralsavan.app.ui.screens.SetupViewModel()
    vm.create(user, password, real, decoy, destroy)
    eventually(60_000) { vm.created || vm.error != null }
    check(vm.created) { "setup failed: ${vm.error}" }
}

/** Waits until some node shows [text], moving the main looper on. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitText(text: String) =
    waitUntil(20_000) { idleMain(100); onAllNodesWithTextCount(text) > 0 }

/** Leaves the foreground and comes back: ON_STOP locks, then the splash decides again. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.stopAndStart() {
    activityRule.scenario.moveToState(Lifecycle.State.CREATED)
    activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
}

/** The vault backup the relay holds for [user], or null when it holds none. */
fun backupOnRelay(user: String, password: String): String? = runBlocking {
    val token = (ServiceLocator.api.login(user, password) as NetResult.Ok).value
    (ServiceLocator.api.getVault(token) as? NetResult.Ok)?.value
}

/** Types [key] on the PIN keypad; a key that opens nothing leaves the keypad enabled again. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.enterKey(key: String, opens: Boolean = true) {
    waitText("Enter your PIN")
    key.forEach { onNode(androidx.compose.ui.test.hasText(it.toString())).performClick() }
    waitForIdle()
    if (!opens) waitUntil(20_000) {
        idleMain(100)
        runCatching { onNode(androidx.compose.ui.test.hasText("1")).assertIsEnabled() }.isSuccess
    }
}

/**
 * A second user talking to alice, made of the app's own ApiClient, WsClient and E2ee with a key
 * pair of its own. What reaches it over its socket waits in order for [next]; its call signals
 * drive one CallEngine per call over the org.webrtc stand-in.
 */
class Peer(private val base: String, val name: String) : WsHandlers {
    private val json = ServiceLocator.json
    private val http = OkHttpClient()
    val api = ApiClient(base, http, json)
    val identity = E2ee.generateIdentity()
    val token = runBlocking { api.register(name, "password-$name", identity.publicB64).valueOrNull()!! }
    /** Alice's public key, as the relay has it (she registers first). */
    val alicePub by lazy { runBlocking { api.lookupUser(token, "alice").valueOrNull()!! } }
    /** Socket events: ["ready"], ["msg", from, envelope, id], [receipt kind, ids, by], ["ack", clientId, id, ok]. */
    private val events = LinkedBlockingQueue<List<Any?>>()
    var ws: WsClient? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    val engines = ConcurrentHashMap<String, CallEngine>()
    /** Every call signal alice sent, in order. */
    private val signals = CopyOnWriteArrayList<CallSignalEnvelope>()

    init { connect() }

    fun connect() {
        ws = WsClient(base, token, http, this, json).also { it.connect() }
        next("ready")
    }

    fun close() {
        ws?.close()
        ws = null
        scope.coroutineContext.cancelChildren()
    }

    /** The next event of [type]; the ones before it are dropped. The app's main looper runs meanwhile. */
    fun next(type: String): List<Any?> {
        var e: List<Any?>? = null
        eventually { e = events.poll(); e?.get(0) == type }
        return e!!
    }

    fun seal(plaintext: String): Envelope = E2ee.encryptFor(identity.privateJwk, identity.publicB64, alicePub, plaintext.toByteArray())

    fun open(env: Envelope): JsonObject =
        json.parseToJsonElement(String(E2ee.decryptFrom(identity.privateJwk, identity.publicB64, alicePub, env))).jsonObject

    /** The next message from alice, opened; the relay is told it is stored. */
    fun received(): JsonObject {
        val msg = next("msg")
        ws!!.sendStored(listOf(msg[3] as String))
        return open(msg[2] as Envelope)
    }

    /** Sends [plaintext] to alice over HTTP; returns the relay's id for it. */
    fun send(plaintext: String): String = runBlocking { api.sendHttp(token, "alice", seal(plaintext)).valueOrNull()!!.id!! }

    fun text(text: String, deleteAfterRead: Boolean? = null) =
        send(json.encodeToString(TextPayload.serializer(), TextPayload(text, System.currentTimeMillis(), deleteAfterRead)))

    /** Seals [bytes] as a blob and describes it to alice, as SyncOrchestrator does. */
    fun sendMedia(kind: String, mime: String, bytes: ByteArray, viewOnce: Boolean = false, name: String? = null) = runBlocking {
        val sealed = MediaCrypto.sealMedia(bytes)
        val up = api.uploadBlob(token, sealed.ct).valueOrNull()!!
        send(json.encodeToString(MediaDescriptor.serializer(), MediaDescriptor(
            mediaKind = kind, blobId = up.blobId, key = sealed.keyB64, nonce = sealed.nonceB64, mime = mime,
            size = bytes.size.toLong(), ts = System.currentTimeMillis(), dur = 1, name = name, viewOnce = viewOnce,
        )))
    }

    /** The next media from alice: its descriptor and the blob as the relay holds it. */
    fun nextMedia(): Pair<MediaDescriptor, ByteArray> {
        val d = json.decodeFromJsonElement(MediaDescriptor.serializer(), received())
        return d to runBlocking { api.downloadBlob(token, d.blobId).valueOrNull()!! }
    }

    fun call(video: Boolean): CallEngine = engine(CallSignal.newCallId()).also { it.placeCall(video) }

    /** The first call signal of [type] from alice not taken yet. */
    fun await(type: String): CallSignalEnvelope {
        eventually { signals.any { it.signalType == type } }
        return signals.first { it.signalType == type }.also { signals.remove(it) }
    }

    // The peer's own ring timer is set far off, so alice's timer alone ends an unanswered call.
    private fun engine(callId: String) = engines.getOrPut(callId) {
        CallEngine(callId, "alice", turn, WebRtcConnection.Factory(ApplicationProvider.getApplicationContext()), ::sendSignal, scope, ringTimeoutMs = 600_000)
    }
    private val turn by lazy { runBlocking { api.getTurn(token).valueOrNull()!! } }

    private fun sendSignal(env: CallSignalEnvelope) {
        ws!!.sendSignal("alice", seal(json.encodeToString(CallSignalEnvelope.serializer(), env)))
    }

    override fun onSignal(from: String?, envelope: Envelope?, ts: Long) {
        val plain = E2ee.decryptFrom(identity.privateJwk, identity.publicB64, alicePub, envelope!!)
        val env = json.decodeFromString(CallSignalEnvelope.serializer(), String(plain))
        if (env.signalType == "offer") engine(env.callId!!).onSignal(env) else engines[env.callId]?.onSignal(env)
        signals += env
    }
    override fun onReady() { events += listOf("ready") }
    override fun onMessage(from: String?, envelope: Envelope?, id: String?, ts: Long) { events += listOf("msg", from, envelope, id) }
    override fun onReceipt(kind: String?, ids: List<String>, by: String?, ts: Long) { events += listOf(kind, ids, by) }
    override fun onAck(clientId: String?, id: String?, ok: Boolean, error: String?, ts: Long) { events += listOf("ack", clientId, id, ok) }
    override fun onError() = Unit
    override fun onClose() = Unit
}
