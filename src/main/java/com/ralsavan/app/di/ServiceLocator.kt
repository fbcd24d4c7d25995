package com.ralsavan.app.di

import I2.A_2
import I2.G_2
import I2.x_2

import O0.f_2

import R2.q_2
import R2.r_2

import S2.c_2

import android.content.Context

import com.ralsavan.app.calls.CallManager
import com.ralsavan.app.chat.SyncOrchestrator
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

import kotlinx.serialization.json.Json

/**
 * Application-scoped holders, populated once by [init].
 */
object ServiceLocator {
    const val BASE = "https://messenger.example"

    /**
     * Reading any lateinit holder before init throws UninitializedPropertyAccessException.
     */
    lateinit var appContext: Context; private set
    val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false; prettyPrint = false }

    /** Long-lived application scope. */
    val appScope: x_2 = run {
        val job = A_2.b()
        A_2.a(f_2.a0(G_2.a, job))
    }

    @Volatile private var initialized = false

    lateinit var okhttp: r_2; private set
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
     * Delegates to the SessionHolder object, so it works even before init.
     */
    val sessions: SessionHolder get() = SessionHolder

    @Synchronized
    fun init(app: Context) {
        // Repeat calls return here, so every holder is built once; @Synchronized keeps two
        // concurrent first calls from both building.
        if (initialized) return
        // Only the application context is kept, so this long-lived object never holds an Activity.
        appContext = app.applicationContext
        // One client is shared by ApiClient and ConnectionManager.
        okhttp = r_2(q_2().apply {
            w = c_2.b("timeout", 15L, TimeUnit.SECONDS)
            A = c_2.b("interval", 20L, TimeUnit.SECONDS)
        })
        store = VaultStore(File(app.filesDir, "woc.vault"))
        credStore = CredStore(File(app.filesDir, "woc.cred"))
        attemptGuard = AttemptGuard(File(app.filesDir, "woc.pa"))
        mediaStore = MediaStore(File(app.filesDir, "woc.media"))
        notifier = WocNotifier(app.applicationContext)
        callNotifier = CallNotifier(app.applicationContext)
        SoundFx.init(app.applicationContext)
        // Order matters: each component is created after everything it takes, e.g. sync before
        // callManager and connection.
        api = ApiClient(BASE, okhttp, json)
        vault = Vault(store, json)
        backup = Backup(api, vault, store)
        sync = SyncOrchestrator(api, vault, json, mediaStore, notifier, appScope)
        callManager = CallManager(api, sync, vault, callNotifier)
        connection = ConnectionManager(
            app.applicationContext, BASE, okhttp, json,
            vault, sync, callManager, notifier,
        )
        // Set last: if any constructor throws, this stays false and the next init call rebuilds
        // everything.
        initialized = true
    }
}
