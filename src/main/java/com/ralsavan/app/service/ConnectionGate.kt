package com.ralsavan.app.service

/** The rule for running the relay connection, kept apart from Android so it reads on its own. */
object ConnectionGate {
    /**
     * The socket runs only for a vault that holds an identity (so messages can be opened) and a
     * server token (so the relay accepts the session); decoy and destroy vaults have neither.
     */
    fun shouldRun(hasIdentity: Boolean, token: String?): Boolean = hasIdentity && !token.isNullOrBlank()
}
