// A stand-in for the relay server, for tests and local runs (loopback only): accounts, vault
// backup, the message queue with its receipts, call signalling, blobs and TURN settings, all kept
// in memory. It speaks the REST API under <base>/api and the socket at <base>/ws exactly as
// ApiClient and WsClient use them.
package relay

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The relay: [start] binds it to 127.0.0.1 and returns its base URL; [shutdown] stops it.
 * TURN answers name [turnUrls] with the user's name and [turnPassword]; no TURN server runs here.
 */
class Relay(
    private val turnUrls: List<String> = listOf("turn:127.0.0.1:3478?transport=udp"),
    private val turnPassword: String = "relay-turn",
) {
    private class Account(val password: String, val pubkey: String) {
        /** The encrypted vault backup, opaque to the relay. */
        var vault: String? = null
    }

    /** A message waiting for its recipient; it stays until the recipient's `stored` names it. */
    private class Queued(val id: String, val from: String, val envelope: JsonElement, val ts: Long)

    // One lock over all state: the relay is small and every step is short.
    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val queues = HashMap<String, LinkedHashMap<String, Queued>>()
    /** Receipts for a user with no open socket, handed over on the next connect. */
    private val owedReceipts = HashMap<String, MutableList<String>>()
    private val sockets = HashMap<String, MutableSet<WebSocket>>()
    private val blobs = HashMap<String, ByteArray>()
    private val random = SecureRandom()
    private var server: MockWebServer? = null

    /** Starts listening on 127.0.0.1:[port] (0 picks a free port); returns `http://127.0.0.1:<port>`. */
    fun start(port: Int = 0): String {
        serverLog.level = Level.WARNING
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // MockWebServer keeps every request for takeRequest(); drain it so a long run
                // does not pile up request bodies.
                s.takeRequest(0, TimeUnit.NANOSECONDS)
                return runCatching { route(request) }.getOrElse { fail(500, "server error") }
            }
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
        return "http://127.0.0.1:${s.port}"
    }

    fun shutdown() {
        val open = synchronized(lock) { sockets.values.flatten().also { sockets.clear() } }
        open.forEach { runCatching { it.cancel() } }
        runCatching { server?.shutdown() }
        server = null
    }

    private fun route(req: RecordedRequest): MockResponse {
        val url = req.requestUrl ?: return fail(400, "bad request")
        val path = url.pathSegments
        if (path == listOf("ws")) return upgrade(url.queryParameter("token"))
        if (path.firstOrNull() != "api") return fail(404, "not found")
        val p = path.drop(1)
        val method = req.method
        // register and login are the only calls without a bearer token.
        if (method == "POST" && p == listOf("register")) return register(jsonBody(req))
        if (method == "POST" && p == listOf("login")) return login(jsonBody(req))
        val bearer = req.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        val me = synchronized(lock) { bearer?.let { tokens[it] } } ?: return fail(401, "unauthorized")
        return when {
            method == "GET" && p.size == 2 && p[0] == "users" -> lookup(p[1])
            method == "GET" && p == listOf("turn") -> turn(me)
            method == "GET" && p == listOf("vault") -> getVault(me)
            method == "PUT" && p == listOf("vault") -> putVault(me, jsonBody(req))
            method == "DELETE" && p == listOf("vault") -> deleteVault(me)
            method == "POST" && p == listOf("send") -> sendHttp(me, jsonBody(req))
            method == "POST" && p == listOf("read") -> readHttp(me, jsonBody(req))
            method == "POST" && p == listOf("blob") -> putBlob(req.body.readByteArray())
            method == "GET" && p.size == 2 && p[0] == "blob" -> getBlob(p[1])
            else -> fail(404, "not found")
        }
    }

    // ---- accounts ----

    private fun register(body: JsonObject?): MockResponse {
        val name = body?.str("username")
        val password = body?.str("password")
        val pubkey = body?.str("pubkey")
        if (name.isNullOrEmpty() || password.isNullOrEmpty() || pubkey.isNullOrEmpty()) return fail(400, "bad request")
        synchronized(lock) {
            if (name in accounts) return fail(409, "username taken")
            accounts[name] = Account(password, pubkey)
            return ok(buildJsonObject { put("token", newToken(name)) })
        }
    }

    private fun login(body: JsonObject?): MockResponse {
        val name = body?.str("username") ?: return fail(400, "bad request")
        val password = body.str("password") ?: return fail(400, "bad request")
        val account = synchronized(lock) { accounts[name] } ?: return fail(401, "invalid credentials")
        if (password != account.password) return fail(401, "invalid credentials")
        return ok(buildJsonObject { put("token", synchronized(lock) { newToken(name) }) })
    }

    private fun lookup(name: String): MockResponse {
        val pubkey = synchronized(lock) { accounts[name]?.pubkey } ?: return fail(404, "user not found")
        return ok(buildJsonObject { put("pubkey", pubkey) })
    }

    /** Caller holds [lock]. Each sign-in gets its own token; earlier ones stay valid. */
    private fun newToken(name: String): String {
        val bytes = ByteArray(32).also { random.nextBytes(it) }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        tokens[token] = name
        return token
    }

    // ---- vault backup ----

    private fun getVault(me: String): MockResponse {
        val blob = synchronized(lock) { accounts[me]?.vault } ?: return fail(404, "no backup")
        return ok(buildJsonObject { put("blob", blob) })
    }

    private fun putVault(me: String, body: JsonObject?): MockResponse {
        val blob = body?.str("blob") ?: return fail(400, "bad request")
        synchronized(lock) { accounts[me]?.vault = blob }
        return ok(buildJsonObject { put("ok", true) })
    }

    private fun deleteVault(me: String): MockResponse {
        synchronized(lock) { accounts[me]?.vault = null }
        return ok(buildJsonObject { put("ok", true) })
    }

    // ---- messages, receipts, signals ----

    /** Queues a message for [to] and pushes it to the recipient's open sockets; null if [to] is unknown. */
    private fun post(from: String, to: String, envelope: JsonElement): Queued? = synchronized(lock) {
        if (to !in accounts) return null
        val q = Queued(UUID.randomUUID().toString(), from, envelope, System.currentTimeMillis())
        queues.getOrPut(to) { LinkedHashMap() }[q.id] = q
        sockets[to]?.forEach { it.send(msgFrame(q)) }
        q
    }

    private fun msgFrame(q: Queued): String = buildJsonObject {
        put("type", "msg")
        put("id", q.id)
        put("from", q.from)
        put("envelope", q.envelope)
        put("ts", q.ts)
    }.toString()

    /** Sends a receipt to [to]'s open sockets, or keeps it for its next connect. Caller holds [lock]. */
    private fun deliverReceipt(to: String, frame: String) {
        val open = sockets[to]
        if (open.isNullOrEmpty()) owedReceipts.getOrPut(to) { mutableListOf() } += frame
        else open.forEach { it.send(frame) }
    }

    /** A `read` receipt from [me] for [ids] to [to]; false if [to] is unknown. */
    private fun read(me: String, to: String, ids: List<String>): Boolean = synchronized(lock) {
        if (to !in accounts) return false
        deliverReceipt(to, buildJsonObject {
            put("type", "receipt")
            put("kind", "read")
            putJsonArray("ids") { ids.forEach { add(JsonPrimitive(it)) } }
            put("by", me)
            put("ts", System.currentTimeMillis())
        }.toString())
        true
    }

    /** [me] has stored these messages: drop them from its queue and tell each sender `delivered`. */
    private fun stored(me: String, ids: List<String>): Unit = synchronized(lock) {
        val queue = queues[me] ?: return
        for (id in ids) {
            val q = queue.remove(id) ?: continue
            deliverReceipt(q.from, buildJsonObject {
                put("type", "receipt")
                put("kind", "delivered")
                put("id", q.id)
                put("by", me)
                put("ts", System.currentTimeMillis())
            }.toString())
        }
        if (queue.isEmpty()) queues.remove(me)
    }

    /** Call signalling is live only: a signal for someone with no open socket is dropped. */
    private fun signal(me: String, to: String, envelope: JsonElement): Unit = synchronized(lock) {
        val frame = buildJsonObject {
            put("type", "signal")
            put("from", me)
            put("envelope", envelope)
            put("ts", System.currentTimeMillis())
        }.toString()
        sockets[to]?.forEach { it.send(frame) }
    }

    private fun sendHttp(me: String, body: JsonObject?): MockResponse {
        val to = body?.str("to")
        val envelope = body?.get("envelope") as? JsonObject
        if (to == null || envelope == null) return fail(400, "bad request")
        val q = post(me, to, envelope) ?: return fail(404, "unknown recipient")
        return ok(buildJsonObject { put("id", q.id); put("ts", q.ts) })
    }

    private fun readHttp(me: String, body: JsonObject?): MockResponse {
        val to = body?.str("to")
        val ids = body?.strings("ids")
        if (to == null || ids == null) return fail(400, "bad request")
        return if (read(me, to, ids)) ok(buildJsonObject { put("ok", true) }) else fail(404, "unknown recipient")
    }

    // ---- the socket ----

    private fun upgrade(token: String?): MockResponse {
        val me = synchronized(lock) { token?.let { tokens[it] } } ?: return fail(401, "unauthorized")
        return MockResponse().withWebSocketUpgrade(Session(me))
    }

    /** One open socket of user [me]. */
    private inner class Session(private val me: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Under the lock, so a message posted meanwhile is either replayed here or pushed live,
            // never both and never lost.
            synchronized(lock) {
                sockets.getOrPut(me) { mutableSetOf() } += webSocket
                webSocket.send(buildJsonObject { put("type", "ready") }.toString())
                queues[me]?.values?.forEach { webSocket.send(msgFrame(it)) }
                owedReceipts.remove(me)?.forEach { webSocket.send(it) }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not a JSON object, or lack their fields, are ignored.
            val f = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return
            when (f.str("type")) {
                "send" -> {
                    val to = f.str("to")
                    val envelope = f["envelope"] as? JsonObject
                    val q = if (to != null && envelope != null) post(me, to, envelope) else null
                    webSocket.send(buildJsonObject {
                        put("type", "ack")
                        f.str("clientId")?.let { put("clientId", it) }
                        if (q != null) {
                            put("id", q.id)
                            put("ok", true)
                            put("ts", q.ts)
                        } else {
                            put("ok", false)
                            put("error", if (to == null || envelope == null) "bad request" else "unknown recipient")
                            put("ts", System.currentTimeMillis())
                        }
                    }.toString())
                }
                "signal" -> {
                    val to = f.str("to") ?: return
                    val envelope = f["envelope"] as? JsonObject ?: return
                    signal(me, to, envelope)
                }
                "read" -> {
                    val to = f.str("to") ?: return
                    read(me, to, f.strings("ids") ?: return)
                }
                "stored" -> stored(me, f.strings("ids") ?: return)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            drop(webSocket)
            runCatching { webSocket.close(1000, null) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket): Unit = synchronized(lock) {
            val open = sockets[me] ?: return
            open -= webSocket
            if (open.isEmpty()) sockets.remove(me)
        }
    }

    // ---- blobs ----

    /** Blobs stay for the relay's lifetime; the answer still reports the expiry a week on that the API gives. */
    private fun putBlob(bytes: ByteArray): MockResponse {
        val id = UUID.randomUUID().toString()
        synchronized(lock) { blobs[id] = bytes }
        return ok(buildJsonObject {
            put("blobId", id)
            put("size", bytes.size)
            put("expiresAt", System.currentTimeMillis() + BLOB_TTL_MS)
        })
    }

    private fun getBlob(id: String): MockResponse {
        val bytes = synchronized(lock) { blobs[id] } ?: return fail(404, "blob not found")
        return MockResponse().setResponseCode(200)
            .setHeader("Content-Type", "application/octet-stream")
            .setBody(Buffer().write(bytes))
    }

    // ---- TURN ----

    private fun turn(me: String): MockResponse = ok(buildJsonObject {
        putJsonArray("urls") { turnUrls.forEach { add(JsonPrimitive(it)) } }
        put("username", me)
        put("credential", turnPassword)
    })

    // ---- helpers ----

    private fun jsonBody(req: RecordedRequest): JsonObject? =
        runCatching { Json.parseToJsonElement(req.body.readUtf8()) as? JsonObject }.getOrNull()

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun JsonObject.strings(key: String): List<String>? =
        (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    private fun ok(body: JsonObject, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(body.toString())

    private fun fail(code: Int, message: String): MockResponse = ok(buildJsonObject { put("error", message) }, code)

    private companion object {
        /** MockWebServer logs every request at INFO; held here so the level sticks. */
        val serverLog: Logger = Logger.getLogger(MockWebServer::class.java.name)
        const val BLOB_TTL_MS = 7 * 24 * 3600 * 1000L
    }
}

/** `relay.RelayKt <port>`: runs the relay on 127.0.0.1:<port> (default 8787) until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
    val relay = Relay()
    val base = relay.start(port)
    println("relay listening on $base")
    Runtime.getRuntime().addShutdownHook(Thread { relay.shutdown() })
    CountDownLatch(1).await()
}
