package com.ralsavan.app.session

/** The account's sign-in: with a PIN it derives the slot keys, and it logs in to the relay. */
data class Credentials(val username: String, val password: String)
