package com.ralsavan.app.net

import com.ralsavan.app.calls.RelayIceConfig
import com.ralsavan.app.calls.TurnServer
import com.ralsavan.app.crypto.Envelope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * HTTP client for the REST API:
 *  - Authorization: Bearer <token> on every authenticated request;
 *  - JSON-encoded bodies on writes; a JSON object parsed on the response;
 *  - a failure never throws — it returns a [NetResult.Err] carrying `body.error`, the
 *    transport-error string, or "error" / "network" / "timeout" when they're absent.
 *
 * All calls run on [Dispatchers.IO] with a 15 s timeout.
 */
class ApiClient(
    private val base: String = "https://api.example",
    private val client: OkHttpClient,
    private val json: Json,
) {
    /** The parsed [base]; endpoint paths are appended under the /api prefix. */
    private val baseUrl: HttpUrl = base.toHttpUrl()

    /** Builds the full `<base>/api/<segments…>` URL; each segment is percent-encoded as one path segment. */
    private fun apiUrl(vararg segments: String): HttpUrl = baseUrl.newBuilder().apply {
        addPathSegment("api")
        for (segment in segments) addPathSegment(segment)
    }.build()

    /** The failure string from a raw response: `body.error`, else the transport error, else "error". */
    private fun errorFor(raw: RawResponse): String =
        raw.body?.let { optString(it, "error") } ?: raw.transportError ?: "error"

    /**
     * longOrNull parses the primitive's content, so "ts": "12" and "ts": 12 both yield 12, while
     * 1.5, true or a missing key yield null.
     */
    private fun optLong(json: JsonObject, key: String): Long? =
        (json[key] as? JsonPrimitive)?.longOrNull

    /**
     * contentOrNull also returns numbers and booleans as text, so "token": 123 yields "123"; a
     * JSON null, an object or an array yields null.
     */
    private fun optString(json: JsonObject, key: String): String? =
        (json[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Executes a request, never throwing. Returns the HTTP status, ok flag, parsed JSON
     * object body, and (on a transport failure) a transport-error string. Transport
     * exceptions map to "timeout" / "network".
     */
    private suspend fun request(method: String, url: HttpUrl, token: String?, jsonBody: String?): RawResponse =
        withContext(Dispatchers.IO) {
            val body = jsonBody?.toRequestBody(JSON_MEDIA)
            val builder = Request.Builder().url(url)
            // login and register pass a null token, so they send no Authorization header.
            if (token != null) builder.header("Authorization", "Bearer $token")
            when (method) {
                // GET carries no body; DELETE only when one is given.
                "GET" -> builder.get()
                "DELETE" -> if (body != null) builder.delete(body) else builder.delete()
                "POST" -> builder.post(body ?: EMPTY_BODY)
                "PUT" -> builder.put(body ?: EMPTY_BODY)
                else -> builder.method(method, body)
            }
            val call = client.newCall(builder.build())
            // This call timeout spans the whole exchange, from DNS through reading the body inside
            // use, and overrides any timeout set on the shared client for this call only.
            call.timeout().timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            try {
                call.execute().use { response ->
                    // A missing, empty, unparsable or non-object body becomes null rather than an error,
                    // so a non-JSON 2xx still resolves as ok.
                    val data = try {
                        // string() reads the whole body into memory; use closes the response
                        // afterwards.
                        response.body?.string()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { json.parseToJsonElement(it) as? JsonObject }
                    } catch (_: Exception) {
                        null
                    }
                    RawResponse(
                        status = response.code,
                        ok = response.code in 200..299,
                        body = data,
                        transportError = null,
                    )
                }
            } catch (e: SocketTimeoutException) {
                // SocketTimeoutException is a subclass of InterruptedIOException, and both extend
                // IOException, so the narrower catches must stay first or a timeout would be
                // reported as "network".
                RawResponse(status = 0, ok = false, body = null, transportError = "timeout")
            } catch (e: InterruptedIOException) {
                RawResponse(status = 0, ok = false, body = null, transportError = "timeout")
            } catch (e: IOException) {
                // DNS / connection / TLS failure → "network".
                RawResponse(status = 0, ok = false, body = null, transportError = "network")
            }
        }

    /** POST /api/login. Success body carries "token". */
    suspend fun login(username: String, password: String): NetResult<String> {
        val raw = request("POST", apiUrl("login"), null, json.encodeToString(LoginReq(username, password)))
        val token = raw.body?.let { optString(it, "token") }
        // A 2xx without a string "token" is still an Err, carrying "error" unless the body holds
        // an "error" field.
        return if (raw.ok && token != null) NetResult.Ok(raw.status, token)
        else NetResult.Err(raw.status, errorFor(raw))
    }

    /** POST /api/register. Success body carries "token". */
    suspend fun register(username: String, password: String, pubkey: String): NetResult<String> {
        val raw = request("POST", apiUrl("register"), null, json.encodeToString(RegisterReq(username, password, pubkey)))
        val token = raw.body?.let { optString(it, "token") }
        return if (raw.ok && token != null) NetResult.Ok(raw.status, token)
        else NetResult.Err(raw.status, errorFor(raw))
    }

    /** GET /api/users/:username — returns the user's "pubkey". */
    suspend fun lookupUser(token: String, username: String): NetResult<String> {
        // The username is encoded as one path segment, so "a/b" requests /api/users/a%2Fb rather
        // than a deeper path.
        val raw = request("GET", apiUrl("users", username), token, null)
        val pubkey = raw.body?.let { optString(it, "pubkey") }
        return if (raw.ok && pubkey != null) NetResult.Ok(raw.status, pubkey)
        else NetResult.Err(raw.status, errorFor(raw))
    }

    /** GET /api/vault — returns the stored `blob`. */
    suspend fun getVault(token: String): NetResult<String> {
        val raw = request("GET", apiUrl("vault"), token, null)
        val blob = raw.body?.let { optString(it, "blob") }
        return if (raw.ok && blob != null) NetResult.Ok(raw.status, blob)
        else NetResult.Err(raw.status, errorFor(raw))
    }

    /** PUT /api/vault — stores the encrypted backup blob. */
    suspend fun putVault(token: String, blob: String): NetResult<Unit> {
        val raw = request("PUT", apiUrl("vault"), token, json.encodeToString(VaultPut(blob)))
        return if (raw.ok) NetResult.Ok(raw.status, Unit) else NetResult.Err(raw.status, errorFor(raw))
    }

    /** DELETE /api/vault — wipes the encrypted backup. */
    suspend fun deleteVault(token: String): NetResult<Unit> {
        val raw = request("DELETE", apiUrl("vault"), token, null)
        return if (raw.ok) NetResult.Ok(raw.status, Unit) else NetResult.Err(raw.status, errorFor(raw))
    }

    /** Read receipts: POST /api/read. */
    suspend fun postRead(token: String, to: String, ids: List<String>): NetResult<Unit> {
        val raw = request("POST", apiUrl("read"), token, json.encodeToString(ReadReq(to, ids)))
        return if (raw.ok) NetResult.Ok(raw.status, Unit) else NetResult.Err(raw.status, errorFor(raw))
    }

    suspend fun sendHttp(
        token: String,
        to: String,
        envelope: Envelope,
        clientId: String? = null,
    ): NetResult<SendAck> {
        val raw = request("POST", apiUrl("send"), token, json.encodeToString(SendReq(to, envelope, clientId)))
        val body = raw.body
        return if (raw.ok) {
            // Any 2xx is Ok even with no parsable body, in which case both id and ts are null.
            NetResult.Ok(raw.status, SendAck(id = body?.let { optString(it, "id") }, ts = body?.let { optLong(it, "ts") }))
        } else {
            NetResult.Err(raw.status, errorFor(raw))
        }
    }

    /** A raw HTTP result that never throws; [body] is the parsed JSON object or null. */
    data class RawResponse(
        val status: Int,
        val ok: Boolean,
        val body: JsonObject?,
        val transportError: String?,
    )

    /**
     * POST /api/blob — uploads raw bytes, returning the [BlobUpload] ref built from
     * blobId/size/expiresAt. A network failure resolves Err("network"/"timeout") and a
     * non-2xx resolves Err(...error) — never throws.
     */
    suspend fun uploadBlob(token: String, bytes: ByteArray): NetResult<BlobUpload> =
        withContext(Dispatchers.IO) {
            /**
             * Built directly rather than through request(), because the body is raw octets, not a
             * JSON string.
             */
            val request = Request.Builder()
                .url(apiUrl("blob"))
                .header("Authorization", "Bearer $token")
                .post(bytes.toRequestBody(OCTET_MEDIA))
                .build()
            val call = client.newCall(request)
            call.timeout().timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            try {
                call.execute().use { response ->
                    val data = try {
                        response.body?.string()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { json.parseToJsonElement(it) as? JsonObject }
                    } catch (_: Exception) {
                        null
                    }
                    val blobId = data?.let { optString(it, "blobId") }
                    // Ok requires a blobId; size and expiresAt stay null when absent or not
                    // integral.
                    if (response.code in 200..299 && blobId != null && data != null) {
                        NetResult.Ok(
                            response.code,
                            BlobUpload(
                                blobId = blobId,
                                size = optLong(data, "size"),
                                expiresAt = optLong(data, "expiresAt"),
                            ),
                        )
                    } else {
                        // No transport error can reach this branch, so the fallback is only
                        // "error".
                        NetResult.Err(response.code, data?.let { optString(it, "error") } ?: "error")
                    }
                }
            } catch (e: SocketTimeoutException) {
                NetResult.Err(0, "timeout")
            } catch (e: InterruptedIOException) {
                NetResult.Err(0, "timeout")
            } catch (e: IOException) {
                NetResult.Err(0, "network")
            }
        }

    /**
     * GET /api/blob/:id — downloads the raw ciphertext bytes. Any non-2xx resolves
     * Err(status) — caught, never thrown.
     */
    suspend fun downloadBlob(token: String, blobId: String): NetResult<ByteArray> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(apiUrl("blob", blobId))
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            val call = client.newCall(request)
            call.timeout().timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            try {
                call.execute().use { response ->
                    if (response.code !in 200..299) {
                        // The error body is never read here; the status code alone carries the
                        // reason.
                        NetResult.Err(response.code, "error")
                    } else {
                        // A missing or unreadable body is an error, not an empty Ok.
                        val bytes = try {
                            // bytes() buffers the whole blob in memory, and the read still counts
                            // against the 15 s call timeout.
                            response.body?.bytes()
                        } catch (_: Exception) {
                            null
                        }
                        if (bytes != null) {
                            NetResult.Ok(response.code, bytes)
                        } else {
                            NetResult.Err(response.code, "error")
                        }
                    }
                }
            } catch (e: SocketTimeoutException) {
                NetResult.Err(0, "timeout")
            } catch (e: InterruptedIOException) {
                NetResult.Err(0, "timeout")
            } catch (e: IOException) {
                NetResult.Err(0, "network")
            }
        }

    /**
     * GET /api/turn — TURN credentials for calls: one server built from `urls[]` plus
     * username/credential, or none when any of them is missing. Err(status)+body.error on failure.
     */
    suspend fun getTurn(token: String): NetResult<RelayIceConfig> {
        val raw = request("GET", apiUrl("turn"), token, null)
        val body = raw.body
        return if (raw.ok && body != null) {
            // Entries that are JSON null, empty strings, objects or arrays are dropped, so
            // ["turn:a", "", null] yields ["turn:a"].
            val urls = ((body["urls"] as? JsonArray)?.mapNotNull { elem ->
                (elem as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
            }).orEmpty()
            val username = optString(body, "username")
            val credential = optString(body, "credential")
            // All three fields are required together; otherwise the result is still Ok but with no
            // servers.
            val servers = if (urls.isNotEmpty() && username != null && credential != null) {
                listOf(TurnServer(urls = urls, username = username, credential = credential))
            } else {
                emptyList()
            }
            NetResult.Ok(raw.status, RelayIceConfig(servers))
        } else {
            NetResult.Err(raw.status, errorFor(raw))
        }
    }

    private companion object {
        private const val TIMEOUT_SECONDS = 15L
        private val JSON_MEDIA = "application/json".toMediaType()
        private val OCTET_MEDIA = "application/octet-stream".toMediaType()
        /**
         * OkHttp rejects a null body for POST and PUT, so an empty body is sent instead; the null
         * media type means no Content-Type header is set.
         */
        private val EMPTY_BODY = ByteArray(0).toRequestBody(null)
    }
}
