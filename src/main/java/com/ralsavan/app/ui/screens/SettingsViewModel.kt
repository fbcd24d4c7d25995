package com.ralsavan.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.session.SessionHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel : ViewModel() {
    var requirePin by mutableStateOf(!ServiceLocator.credStore.isNoPin)
        private set

    /** Toggle PIN requirement. On: clear the stored PIN. Off: store the current
     *  PIN and set the no-PIN flag. */
    fun setRequirePin(require: Boolean, currentPin: String?) {
        val store = ServiceLocator.credStore
        if (require) {
            // The UI state flips before clearPin runs, and a failing clear is ignored.
            requirePin = true
            viewModelScope.launch(Dispatchers.IO) {
                try { store.clearPin() } catch (_: Throwable) {}
            }
            return
        }
        if (currentPin.isNullOrEmpty()) { requirePin = true; return }   // guard: no real PIN -> stay protected
        requirePin = false
        viewModelScope.launch(Dispatchers.IO) {
            try {
                store.savePin(currentPin)          // stage the current PIN exactly once
                // Set after savePin so that a save which throws leaves the no-PIN flag unset. The
                // flag is never on without a stored PIN.
                store.isNoPin = true                // flag last
            } catch (_: Throwable) {}
        }
    }

    /** Change the vault PIN; on success propagates the PIN to SessionHolder,
     *  stores it if the no-PIN flag is set, forces a backup, and reports the
     *  result via onDone. Heavy work is moved off the main thread via
     *  withContext; onDone is invoked after the work completes. */
    fun changePin(newPin: String, onDone: (Boolean) -> Unit) {
        // A missing session or missing credentials report false at once on the caller's thread,
        // before any coroutine starts.
        val session = SessionHolder.session ?: run { onDone(false); return }
        val creds = SessionHolder.creds ?: run { onDone(false); return }
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                try {
                    ServiceLocator.vault.changePin(session, creds.username, creds.password, newPin)
                } catch (_: Throwable) { false }
            }
            if (ok) {
                SessionHolder.pin = newPin
                withContext(Dispatchers.IO) {
                    // No-PIN mode: store the new PIN in place of the staged one.
                    try {
                        // Only in no-PIN mode, so the stored PIN keeps matching the vault.
                        // Otherwise nothing is stored.
                        if (ServiceLocator.credStore.isNoPin) ServiceLocator.credStore.savePin(newPin)
                    } catch (_: Throwable) {}
                    // Best-effort synchronous backup of the current session; failures are ignored.
                    try { ServiceLocator.backup.backupCurrent(session) } catch (_: Throwable) {}
                }
            }
            // Reached on failure too. It runs back on viewModelScope's main dispatcher after the
            // backup attempt.
            onDone(ok)
        }
    }
}
