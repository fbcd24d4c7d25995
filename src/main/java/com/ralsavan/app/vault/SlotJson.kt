package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

/** Wire shape of an encrypted slot (per-slot salt). */
@Serializable
data class SlotJson(
    val salt: String,
    val nonce: String,
    val ct: String,
)
