/*
 * Checks an entered PIN against the vault, using credentials from the session holder or, failing
 * that, the credential store. Every attempt is padded to a minimum duration. On success the
 * attempt guard is reset, the PIN is kept in SessionHolder and the session is activated. A wrong
 * PIN counts toward the guard's limit, and reaching that limit runs destructAccount.
 */
package com.ralsavan.app.ui.screens

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralsavan.app.crypto.Const
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.session.Credentials
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.vault.Session
import com.ralsavan.app.vault.UnlockResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Owns the wrong-PIN counter and the stored-credential reload for PIN unlock. */
class PinUnlockViewModel : ViewModel() {
    var busy by mutableStateOf(false)
        private set
    /** Bumps on a wrong PIN. */
    var wrongNonce by mutableStateOf(0)
        private set

    fun submit(pin: String, onUnlocked: () -> Unit, onNoCreds: () -> Unit) {
        if (busy) return
        // Credentials loaded from the store are cached in SessionHolder, so later attempts skip
        // the load.
        val creds = SessionHolder.creds ?: ServiceLocator.credStore.load()?.also {
            SessionHolder.creds = it
        }
        if (creds == null) {
            // Without credentials the vault cannot be opened, so the caller is told before any PIN
            // check.
            onNoCreds()
            return
        }
        busy = true
        viewModelScope.launch {
            val started = SystemClock.elapsedRealtime()
            // Any exception from unlock is treated as a wrong PIN, so it counts toward the attempt
            // limit.
            val out = runCatching { ServiceLocator.vault.unlock(creds.username, creds.password, pin) }
                .getOrDefault(UnlockResult.Wrong)
            // Every attempt takes at least 350 ms, whatever its outcome.
            val remaining = Const.MIN_UNLOCK_MS - (SystemClock.elapsedRealtime() - started)
            // If unlock took 120 ms, the remaining MIN_UNLOCK_MS minus 120 is waited out; if it
            // took longer, there is no delay.
            if (remaining > 0L) delay(remaining)
            busy = false
            when (out) {
                is UnlockResult.Open -> {
                    ServiceLocator.attemptGuard.reset()
                    SessionHolder.pin = pin
                    open(out.session, creds, onUnlocked)
                }
                UnlockResult.Wrong -> {
                    // The count returned by bump is compared with MAX_WRONG_PIN_ATTEMPTS; once it
                    // is reached, destructAccount runs and wrongNonce still increments afterwards.
                    if (ServiceLocator.attemptGuard.bump() >= MAX_WRONG_PIN_ATTEMPTS) destructAccount(creds)
                    // An increment rather than a flag means two wrong PINs in a row each register
                    // as a change.
                    wrongNonce++
                }
            }
        }
    }

    /**
     * activateSession finishes before onUnlocked, so the session is active when the caller
     * proceeds.
     */
    private suspend fun open(session: Session, creds: Credentials, onUnlocked: () -> Unit) {
        activateSession(session, creds)
        onUnlocked()
    }
}
