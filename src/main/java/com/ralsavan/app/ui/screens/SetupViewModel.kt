package com.ralsavan.app.ui.screens

import I2.A_2
import I2.G_2
import J.c0_2
import J.s_2
import androidx.lifecycle.S_2
import androidx.lifecycle.X_2
import com.ralsavan.app.crypto.E2ee
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.net.NetResult
import com.ralsavan.app.session.Credentials

/**
 * Sequence:
 *  1. generate the identity key pair on [G_2],
 *  2. register the username and password with the identity's public key. On 409 surface
 *     [SetupError.UsernameTaken] and abort — no vault state is written,
 *  3. only after a successful registration: set up the vault with the PINs, the identity
 *     and the value returned by the server,
 *  4. populate sessions + credential store, flip [created] true.
 */
class SetupViewModel : X_2() {
    private val busyState: c0_2 = s_2.J(false, J.X_2.n)
    private val errorState: c0_2 = s_2.J(null, J.X_2.n)
    private val createdState: c0_2 = s_2.J(false, J.X_2.n)

    var busy: Boolean
        get() = busyState.value as Boolean
        internal set(v) {
            busyState.value = v
        }

    var error: SetupError?
        get() = errorState.value as SetupError?
        internal set(v) {
            errorState.value = v
        }

    var created: Boolean
        get() = createdState.value as Boolean
        internal set(v) {
            createdState.value = v
        }

    /** Reset the success latch once the UI has consumed it. */
    fun consumeCreated() {
        // Clearing the latch also re-opens the guard in create.
        created = false
    }

    fun create(
        username: String,
        password: String,
        realPin: String,
        decoyPin: String,
        destroyPin: String,
    ) {
        // Ignored while a run is in flight or after success until consumeCreated, so repeated taps
        // never register twice.
        if (busy || created) return
        error = null
        busy = true
        A_2.p(S_2.j(this), null, null, {
            try {
                // (1) identity generation off the main thread.
                val keys = A_2.w(G_2.a) { E2ee.generateIdentity() }

                // (2) reserve the username first. 409 => taken, abort before any vault write.
                when (val reg = ServiceLocator.api.register(username, password, keys.publicB64)) {
                    is NetResult.Ok -> {
                        // (3) only after a successful registration: set up the vault.
                        ServiceLocator.vault.setup(
                            username = username,
                            password = password,
                            realPin = realPin,
                            decoyPin = decoyPin,
                            destroyPin = destroyPin,
                            keys = keys,
                            accountId = reg.value as String,
                        )

                        // (4) populate sessions + the credential store.
                        ServiceLocator.sessions.setCreds(Credentials(username, password))
                        ServiceLocator.credStore.save(username, password)

                        // Set last, so it is true only after the vault, sessions and credential
                        // store are all written.
                        created = true
                    }
                    is NetResult.Err -> {
                        // Only 409 maps to UsernameTaken; any other failed status is Generic, and
                        // nothing has been written to the vault.
                        error =
                            if (reg.status == 409) SetupError.UsernameTaken
                            else SetupError.Generic
                    }
                }
            } catch (_: Throwable) {
                // Any throw, including from vault setup or credential saving, ends as Generic with
                // created left false.
                error = SetupError.Generic
            } finally {
                // Cleared on every path so the guard in create lets a retry through.
                busy = false
            }
        },3)
    }

    /** Clear any shown error once the user edits the input. */
    fun onInputChanged() {
        if (error != null) error = null
    }
}
