package com.ralsavan.app.session

import com.ralsavan.app.vault.Session

/**
 * The process-wide unlocked state: the open vault session, the sign-in it was opened with and
 * the PIN that opened it. [lock] forgets the session whenever the app leaves the foreground.
 */
object SessionHolder {
    @Volatile private var current: Session? = null

    /** The open vault session, or null while locked. */
    val session: Session? get() = current

    @Volatile var creds: Credentials? = null

    /** The PIN that opened the current session (kept for the no-PIN setting and PIN changes). */
    @Volatile var pin: String? = null

    @JvmName("putSession")
    fun setSession(s: Session) {
        current = s
    }

    /**
     * Forgets the session and its PIN and closes the vault data, so holders of the old [Session]
     * see a closed vault; the slot key bytes are zeroed. The stored sign-in stays for the next
     * unlock.
     */
    @Synchronized
    fun lock() {
        val s = current ?: return
        current = null
        pin = null
        val key = s.slotKeyRaw
        // Detach first so a later reseal finds no key instead of a zeroed one.
        s.slotKeyRaw = null
        s.vault = null
        key?.fill(0)
    }
}
