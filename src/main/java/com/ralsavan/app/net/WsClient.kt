/*
 * Keeps one OkHttp WebSocket session and turns its JSON text frames into calls on WsHandlers.
 * connect builds the socket URL from base and token and opens the socket with the shared listener.
 * The send methods serialize a frame and write it on the current socket. Incoming text goes to
 * route, which dispatches on the "type" field and passes missing or malformed fields as null or
 * default values. isOpen turns true only when the server sends "ready". The listener callbacks and
 * close() reset it, so sends made before connect do nothing.
 */
package com.ralsavan.app.net

import com.ralsavan.app.crypto.Envelope

import java.net.URLEncoder

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * Socket protocol (one session socket):
 *  client→server:  {"type":"send","to":"…","clientId":"…","envelope":{…}}; {"type":"signal","to":"…","envelope":{…}};
 *  {"type":"read","to":"…","ids":[…]}; {"type":"stored","ids":[…]}.
 *  server→client:  {"type":"ready"}; {"type":"msg","id":"…","from":"…","envelope":{…},"ts":ms};
 *  {"type":"signal","from":"…","envelope":{…},"ts":ms};
 *  {"type":"ack","clientId":"…","id":"…","ok"?,"error"?,"ts"}; receipts arrive as
 *  {"type":"receipt","kind":"delivered","id":"…","by"?,"ts"} or
 *  {"type":"receipt","kind":"read","ids":[…],"by"?,"ts"}.
 *  Frames that fail to parse are ignored.
 */
class WsClient(
    private val base: String,
    private val token: String,
    private val client: OkHttpClient,
    private val handlers: WsHandlers,
    private val json: Json,
) {
    /**
     * Null before connect and after close(); senders copy it into a local once, so a concurrent
     * close() cannot null it halfway through a send.
     */
    @Volatile
    private var ws: WebSocket? = null
    /**
     * Means the server has sent "ready", not merely that the handshake finished.
     */
    @Volatile
    var isOpen = false
        internal set

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) = route(text)

        // Answers the peer's close with a normal closure so the close handshake completes; a
        // failing close call is swallowed.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            isOpen = false
            runCatching { webSocket.close(NORMAL_CLOSURE, null) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            isOpen = false
            handlers.onClose()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            isOpen = false
            handlers.onError()
        }

        // Binary frames are not part of the protocol and are dropped.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = Unit
    }

    /**
     * clientId is echoed back in the server's ack, which lets onAck match the reply to this send.
     */
    @Serializable internal data class SendFrame(val type: String = "send", val to: String, val envelope: Envelope, val clientId: String? = null)
    @Serializable internal data class SignalFrame(val type: String = "signal", val to: String, val envelope: Envelope)
    @Serializable internal data class ReadFrame(val type: String = "read", val to: String, val ids: List<String>)
    @Serializable internal data class StoredFrame(val type: String = "stored", val ids: List<String>)

    /**
     * ws is cleared before closing, so any send that runs after this returns early.
     */
    fun close() {
        isOpen = false
        val s = ws
        ws = null
        runCatching { s?.close(NORMAL_CLOSURE, null) }
    }

    /**
     * isOpen stays false here until route sees the "ready" frame.
     */
    fun connect() {
        ws = client.newWebSocket(Request.Builder().url(wsUrl()).build(), listener)
    }

    fun sendSignal(to: String, envelope: Envelope) {
        // Without a socket, and on any encode or send error, the frame is silently lost.
        val s = ws ?: return
        runCatching { s.send(json.encodeToString(SignalFrame.serializer(), SignalFrame(to = to, envelope = envelope))) }
    }

    fun send(to: String, envelope: Envelope, clientId: String? = null) {
        val s = ws ?: return
        runCatching { s.send(json.encodeToString(SendFrame.serializer(), SendFrame(to = to, envelope = envelope, clientId = clientId))) }
    }

    fun sendRead(to: String, ids: List<String>) {
        val s = ws ?: return
        runCatching { s.send(json.encodeToString(ReadFrame.serializer(), ReadFrame(to = to, ids = ids))) }
    }

    fun sendStored(ids: List<String>) {
        val s = ws ?: return
        runCatching { s.send(json.encodeToString(StoredFrame.serializer(), StoredFrame(ids = ids))) }
    }

    private fun route(text: String) {
        // Text that is not JSON, or not a JSON object, is dropped without notice.
        val root = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        // Unknown types fall through to Unit. A missing or non-numeric ts becomes 0, and a missing
        // ok counts as true. An envelope that fails to decode is passed on as null rather than
        // dropping the frame.
        when (root["type"]?.jsonPrimitive?.contentOrNull) {
            "ready" -> {
                isOpen = true
                handlers.onReady()
            }
            "msg" -> handlers.onMessage(
                from = root["from"]?.jsonPrimitive?.contentOrNull,
                envelope = root["envelope"]?.let { runCatching { json.decodeFromJsonElement(Envelope.serializer(), it) }.getOrNull() },
                id = root["id"]?.jsonPrimitive?.contentOrNull,
                ts = root["ts"]?.jsonPrimitive?.longOrNull ?: 0L,
            )
            "signal" -> handlers.onSignal(
                from = root["from"]?.jsonPrimitive?.contentOrNull,
                envelope = root["envelope"]?.let { runCatching { json.decodeFromJsonElement(Envelope.serializer(), it) }.getOrNull() },
                ts = root["ts"]?.jsonPrimitive?.longOrNull ?: 0L,
            )
            "ack" -> handlers.onAck(
                clientId = root["clientId"]?.jsonPrimitive?.contentOrNull,
                id = root["id"]?.jsonPrimitive?.contentOrNull,
                ok = root["ok"]?.jsonPrimitive?.booleanOrNull ?: true,
                error = root["error"]?.jsonPrimitive?.contentOrNull,
                ts = root["ts"]?.jsonPrimitive?.longOrNull ?: 0L,
            )
            "receipt" -> {
                val kind = root["kind"]?.jsonPrimitive?.contentOrNull
                val by = root["by"]?.jsonPrimitive?.contentOrNull
                val ts = root["ts"]?.jsonPrimitive?.longOrNull ?: 0L
                // A delivered receipt carries one "id", while a read receipt carries an "ids"
                // array. For example, ids ["a",3,{}] yields ["a","3"], because the object is not a
                // primitive. An unknown kind still reaches onReceipt, with an empty list.
                val ids = when (kind) {
                    "delivered" -> root["id"]?.jsonPrimitive?.contentOrNull?.let { listOf(it) } ?: emptyList()
                    "read" -> (root["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
                    else -> emptyList()
                }
                handlers.onReceipt(kind, ids, by, ts)
            }
            else -> Unit
        }
    }

    // http(s) base → ws(s) endpoint carrying the session token
    private fun wsUrl(): String {
        // The token is URL-encoded, so "a+b" is sent as "a%2Bb".
        val q = "/ws?token=" + URLEncoder.encode(token, "UTF-8")
        return base.trimEnd('/').replaceFirst(Regex("^http", RegexOption.IGNORE_CASE), "ws") + q
    }

    private companion object {
        /**
         * The standard WebSocket close code for a normal shutdown.
         */
        const val NORMAL_CLOSURE = 1000
    }
}
