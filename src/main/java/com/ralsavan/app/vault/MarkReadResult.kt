package com.ralsavan.app.vault

/**
 * Result of marking messages read: the [readIds], the [darMsgIds] and the [peer] (may be null).
 */
data class MarkReadResult(
    val readIds: List<String>,
    val darMsgIds: List<String>,
    val peer: String?,
)
