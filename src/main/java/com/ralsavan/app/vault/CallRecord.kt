package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

/**
 * A single call summary.
 */
@Serializable
data class CallRecord(
    val peer: String,
    val direction: String,
    val status: String,
    val startedAt: Long,
    val durationMs: Long = 0,
)
