package com.ralsavan.app.vault

/** Result of unlocking the vault. */
sealed interface UnlockResult {
    data class Open(val session: Session) : UnlockResult
    /**
     * Singleton: carries no detail about why the credentials failed.
     */
    object Wrong : UnlockResult
}
