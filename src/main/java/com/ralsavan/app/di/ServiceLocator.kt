/*
 * Builds the app's shared objects once and exposes them through read-only properties. init takes
 * the application context, builds one OkHttpClient and picks the relay URL. It then creates
 * file-backed stores under filesDir and wires the network, vault, sync, call and connection
 * objects so each constructor gets collaborators that are already built. A second call returns
 * early. Reading a lateinit property that init has not yet assigned throws.
 */
package com.ralsavan.app.di

import android.content.Context

import com.ralsavan.app.calls.CallManager
import com.ralsavan.app.chat.SyncOrchestrator
import com.ralsavan.app.crypto.Const
import com.ralsavan.app.media.MediaStore
import com.ralsavan.app.net.ApiClient
import com.ralsavan.app.net.Backup
import com.ralsavan.app.notify.CallNotifier
import com.ralsavan.app.notify.SoundFx
import com.ralsavan.app.notify.WocNotifier
import com.ralsavan.app.service.ConnectionManager
import com.ralsavan.app.session.AttemptGuard
import com.ralsavan.app.session.CredStore
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.vault.Vault
import com.ralsavan.app.vault.VaultStore

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * Application-scoped holders, populated once by [init].
 */
object ServiceLocator {
    const val BASE = "https://messenger.example"
    const val RELAY_PROPERTY = "woc.relay"
    /**
     * Matched against the host that OkHttp parses from the property, so the port and path do not
     * affect the check.
     */
    private val LOOPBACK_HOSTS = setOf("127.0.0.1", "localhost", "::1")

    lateinit var appContext: Context; private set
    val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false; prettyPrint = false }

    /** Long-lived application scope. */
    val appScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Volatile makes the flag visible across threads; because init is Synchronized, concurrent
     * callers run one after another and later ones return early.
     */
    @Volatile private var initialized = false

    /**
     * The relay in use: the `woc.relay` system property (e.g. -Dwoc.relay=http://127.0.0.1:8080)
     * when it names a loopback address, so the app can talk to a relay on this machine; else [BASE].
     */
    lateinit var relayBase: String; private set

    lateinit var okhttp: OkHttpClient; private set
    lateinit var api: ApiClient; private set
    lateinit var store: VaultStore; private set
    lateinit var vault: Vault; private set
    lateinit var credStore: CredStore; private set
    lateinit var attemptGuard: AttemptGuard; private set
    lateinit var backup: Backup; private set
    lateinit var mediaStore: MediaStore; private set
    lateinit var sync: SyncOrchestrator; private set
    lateinit var callManager: CallManager; private set
    lateinit var notifier: WocNotifier; private set
    lateinit var callNotifier: CallNotifier; private set
    lateinit var connection: ConnectionManager; private set

    /**
     * Returns the SessionHolder singleton itself, which init does not construct.
     */
    val sessions: SessionHolder get() = SessionHolder

    @Synchronized
    fun init(app: Context) {
        if (initialized) return
        appContext = app.applicationContext
        okhttp = OkHttpClient.Builder().apply {
            // The one client is shared by ApiClient and ConnectionManager, so these 15 s call and
            // 20 s ping limits apply to both.
            callTimeout(15L, TimeUnit.SECONDS)
            pingInterval(20L, TimeUnit.SECONDS)
        }.build()
        relayBase = System.getProperty(RELAY_PROPERTY)
            ?.takeIf { it.toHttpUrlOrNull()?.host in LOOPBACK_HOSTS } ?: BASE
        store = VaultStore(File(app.filesDir, Const.STORAGE_KEY))
        credStore = CredStore(File(app.filesDir, "woc.cred"))
        attemptGuard = AttemptGuard(File(app.filesDir, "woc.pa"))
        mediaStore = MediaStore(File(app.filesDir, "woc.media"))
        notifier = WocNotifier(app.applicationContext)
        callNotifier = CallNotifier(app.applicationContext)
        SoundFx.init(app.applicationContext)
        // Order matters: api needs relayBase and okhttp, vault comes before backup and sync, sync
        // before callManager, and connection last because it takes all of them.
        api = ApiClient(relayBase, okhttp, json)
        vault = Vault(store, json)
        backup = Backup(api, vault, store)
        sync = SyncOrchestrator(api, vault, json, mediaStore, notifier, appScope)
        callManager = CallManager(api, sync, vault, callNotifier)
        connection = ConnectionManager(
            app.applicationContext, relayBase, okhttp, json,
            vault, sync, callManager, notifier,
        )
        // Set only after every property is assigned, so an exception part-way leaves it false and
        // a later init call starts over.
        initialized = true
    }
}
