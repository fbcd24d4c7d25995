package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

/**
 * Serializable form of the vault blob: KDF settings, cipher name, master salt and slots.
 */
@Serializable
internal data class VaultBlobJson(
    val v: Int,
    val kdf: KdfJson,
    val cipher: String,
    val masterSalt: String,
    val slots: List<SlotJson>,
)
