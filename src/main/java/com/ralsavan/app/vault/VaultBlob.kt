package com.ralsavan.app.vault

/** On-disk vault structure (the "blob"). */
data class VaultBlob(
    val v: Int,
    val kdfAlgo: String,
    val kdfIter: Int,
    val cipher: String,
    val masterSalt: ByteArray,
    val slots: MutableList<SlotBytes>,
)
