package com.ralsavan.app.vault

/** Read receipts owed to [peer] for the listed message ids. */
data class OwedRead(val peer: String, val ids: List<String>)
