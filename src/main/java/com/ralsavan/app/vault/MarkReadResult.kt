package com.ralsavan.app.vault

/**
 * Result of marking messages read: the [readIds], the [deleteAfterReadIds] and the [peer] (may be null).
 */
data class MarkReadResult(
    val readIds: List<String>,
    val deleteAfterReadIds: List<String>,
    val peer: String?,
)
