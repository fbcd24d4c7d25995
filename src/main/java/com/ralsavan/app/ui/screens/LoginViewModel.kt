/*
 * Drives the restore-login form: submit checks the input, then runs a cloud restore or a plain
 * credential check on the IO dispatcher. It maps the resulting verdict either to saved credentials
 * plus the restored flag or to a LoginError. These three Compose state fields are written only
 * inside this class. Once restored is true, further submits are ignored until consumeRestored
 * clears it.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.net.NetResult
import com.ralsavan.app.net.RestoreVerdict
import com.ralsavan.app.session.Credentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Owns the restore-login flow. */
class LoginViewModel : ViewModel() {
    /**
     * True while a submit is in flight; a second submit during that time is ignored.
     */
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<LoginError?>(null)
        private set
    var restored by mutableStateOf(false)
        private set

    /**
     * Clears any error that is shown, writing state only when there is something to clear.
     */
    fun onInputChanged() {
        if (error != null) error = null
    }

    /** Clears the restored flag so the login form can be submitted again. */
    fun consumeRestored() {
        restored = false
    }

    fun submit(usernameRaw: String, password: String) {
        if (busy || restored) return
        val username = usernameRaw.trim()
        // A blank trimmed username or an empty password returns without setting an error; the
        // password is not trimmed, so " a " is sent as typed.
        if (username.isEmpty() || password.isEmpty()) return
        error = null
        // busy is set before the coroutine starts, so repeated taps in the same frame are dropped.
        busy = true
        viewModelScope.launch {
            val verdict = withContext(Dispatchers.IO) {
                // When a vault already exists on the device, the cloud restore is skipped: the relay
                // only checks the credentials before they are stored.
                if (!ServiceLocator.store.hasVault()) ServiceLocator.backup.restoreFromCloud(username, password)
                else when (val tok = ServiceLocator.api.login(username, password)) {
                    is NetResult.Ok -> RestoreVerdict.Ok
                    else -> if (tok.status == 401) RestoreVerdict.BadAuth else RestoreVerdict.Error
                }
            }
            when (verdict) {
                RestoreVerdict.Ok -> {
                    // Credentials go to the in-memory session and to the persistent store before
                    // restored flips, so code reacting to restored can read them.
                    ServiceLocator.sessions.creds = Credentials(username, password)
                    ServiceLocator.credStore.save(username, password)
                    restored = true
                }
                RestoreVerdict.BadAuth -> error = LoginError.BadAuth
                RestoreVerdict.NotFound -> error = LoginError.NotFound
                RestoreVerdict.Error -> error = LoginError.Generic
            }
            // busy is cleared after every verdict, so a failed attempt can be retried.
            busy = false
        }
    }
}
