package relay

import com.ralsavan.app.crypto.Envelope
import com.ralsavan.app.net.ApiClient
import com.ralsavan.app.net.NetResult
import com.ralsavan.app.net.WsClient
import com.ralsavan.app.net.WsHandlers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app's own ApiClient and WsClient against the stand-in relay, started in-process. */
class RelayTest {
    // The app's Json settings (ServiceLocator.json).
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false; prettyPrint = false }
    private val http = OkHttpClient()
    private val relay = Relay()
    private lateinit var base: String
    private lateinit var api: ApiClient
    private val sockets = mutableListOf<WsClient>()

    @Before fun start() {
        base = relay.start()
        api = ApiClient(base, http, json)
    }

    @After fun stop() {
        sockets.forEach { it.close() }
        relay.shutdown()
    }

    /** Socket events as lists: type first, then the fields the test looks at. */
    private class Events : WsHandlers {
        val q = LinkedBlockingQueue<List<Any?>>()
        override fun onReady() { q += listOf("ready") }
        override fun onMessage(from: String?, envelope: Envelope?, id: String?, ts: Long) { q += listOf("msg", from, envelope, id) }
        override fun onReceipt(kind: String?, ids: List<String>, by: String?, ts: Long) { q += listOf(kind, ids, by) }
        override fun onSignal(from: String?, envelope: Envelope?, ts: Long) { q += listOf("signal", from, envelope) }
        override fun onAck(clientId: String?, id: String?, ok: Boolean, error: String?, ts: Long) { q += listOf("ack", clientId, id, ok) }
        override fun onError() { q += listOf("error") }
        override fun onClose() { q += listOf("close") }
        fun next(): List<Any?> = q.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no socket event")
    }

    private fun connect(token: String, events: Events): WsClient =
        WsClient(base, token, http, events, json).also { sockets += it; it.connect() }

    private fun <T> NetResult<T>.value(): T = (this as? NetResult.Ok<T>)?.value ?: throw AssertionError("expected Ok, got $this")

    @Test
    fun roundTrip() = runBlocking<Unit> {
        val alice = api.register("alice", "password-a", "PK-A").value()
        val bob = api.register("bob", "password-b", "PK-B").value()
        assertEquals("PK-B", api.lookupUser(alice, "bob").value())

        val a = Events()
        val b = Events()
        val aliceWs = connect(alice, a)
        val bobWs = connect(bob, b)
        assertEquals(listOf("ready"), a.next())
        assertEquals(listOf("ready"), b.next())

        // send over the socket: ack to alice, msg to bob; bob's stored gives alice `delivered`.
        val hello = Envelope("Y3Q=", "bm9uY2U=")
        aliceWs.send("bob", hello, "c-1")
        val ack = a.next()
        val id = ack[2] as String
        assertEquals(listOf("ack", "c-1", id, true), ack)
        assertEquals(listOf("msg", "alice", hello, id), b.next())
        bobWs.sendStored(listOf(id))
        assertEquals(listOf("delivered", listOf(id), "bob"), a.next())

        // read receipts, over the socket and over HTTP, and a call signal.
        bobWs.sendRead("alice", listOf(id))
        assertEquals(listOf("read", listOf(id), "bob"), a.next())
        api.postRead(alice, "bob", listOf("x-1"))
        assertEquals(listOf("read", listOf("x-1"), "alice"), b.next())
        val offer = Envelope("b2ZmZXI=", "bjI=")
        bobWs.sendSignal("alice", offer)
        assertEquals(listOf("signal", "bob", offer), a.next())

        // offline queue: bob leaves, alice sends over HTTP; bob gets it after `ready` on every
        // connect until his `stored` names it.
        bobWs.close()
        val later = Envelope("bGF0ZXI=", "bjM=")
        val sent = api.sendHttp(alice, "bob", later, "c-2").value()
        val b2 = Events()
        val bobWs2 = connect(bob, b2)
        assertEquals(listOf("ready"), b2.next())
        assertEquals(listOf("msg", "alice", later, sent.id), b2.next())
        bobWs2.sendStored(listOf(sent.id!!))
        assertEquals(listOf("delivered", listOf(sent.id), "bob"), a.next())
        bobWs2.close()
        val b3 = Events()
        connect(bob, b3)
        assertEquals(listOf("ready"), b3.next())
        assertNull(b3.q.poll(500, TimeUnit.MILLISECONDS))

        // vault backup, blobs and TURN settings.
        api.putVault(alice, "vault-blob")
        assertEquals("vault-blob", api.getVault(alice).value())
        val bytes = ByteArray(3000) { it.toByte() }
        val up = api.uploadBlob(alice, bytes).value()
        assertEquals(3000L, up.size)
        assertArrayEquals(bytes, api.downloadBlob(bob, up.blobId).value())
        val turn = api.getTurn(bob).value().iceServers.single()
        assertTrue(turn.urls.isNotEmpty() && turn.username.endsWith(":bob") && turn.credential.isNotEmpty())
    }

    @Test
    fun errorAnswers() = runBlocking<Unit> {
        val token = api.register("carol", "password-c", "PK-C").value()
        assertEquals(409, api.register("carol", "other-pass", "PK-X").status)
        assertEquals(401, api.login("carol", "wrong-pass").status)
        assertEquals(401, api.login("nobody", "password-c").status)
        assertTrue(api.login("carol", "password-c") is NetResult.Ok)
        assertEquals(401, api.lookupUser("not-a-token", "carol").status)
        assertEquals(404, api.lookupUser(token, "nobody").status)
        assertEquals(404, api.getVault(token).status)
        api.putVault(token, "b")
        api.deleteVault(token)
        assertEquals(404, api.getVault(token).status)
        assertEquals(404, api.downloadBlob(token, "missing").status)
        assertEquals(404, api.sendHttp(token, "nobody", Envelope("a", "b")).status)
        // A socket with a bad token is refused.
        val events = Events()
        connect("not-a-token", events)
        assertEquals(listOf("error"), events.next())
    }
}
