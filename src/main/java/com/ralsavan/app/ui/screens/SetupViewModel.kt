package com.ralsavan.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralsavan.app.crypto.E2ee
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.net.NetResult
import com.ralsavan.app.session.Credentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sequence:
 *  1. generate the identity key pair on [Dispatchers.IO],
 *  2. register the username and password with the identity's public key. On 409 surface
 *     [SetupError.UsernameTaken] and abort — no vault state is written,
 *  3. only after a successful registration: set up the vault with the PINs, the identity
 *     and the value returned by the server,
 *  4. populate sessions + credential store, flip [created] true.
 */
class SetupViewModel : ViewModel() {
    private val busyState: MutableState<Boolean> = mutableStateOf(false)
    private val errorState: MutableState<SetupError?> = mutableStateOf(null)
    private val createdState: MutableState<Boolean> = mutableStateOf(false)

    var busy: Boolean
        get() = busyState.value
        internal set(v) {
            busyState.value = v
        }

    var error: SetupError?
        get() = errorState.value
        internal set(v) {
            errorState.value = v
        }

    var created: Boolean
        get() = createdState.value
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
        viewModelScope.launch {
            try {
                // (1) identity generation off the main thread.
                val keys = withContext(Dispatchers.IO) { E2ee.generateIdentity() }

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
                            identity = keys,
                            serverToken = reg.value,
                        )

                        // (4) populate sessions + the credential store.
                        ServiceLocator.sessions.creds = Credentials(username, password)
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
        }
    }

    /** Clear any shown error once the user edits the input. */
    fun onInputChanged() {
        if (error != null) error = null
    }
}
