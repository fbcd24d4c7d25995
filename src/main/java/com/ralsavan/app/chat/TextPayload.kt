package com.ralsavan.app.chat

import kotlinx.serialization.Serializable

/**
 * Flag defaults to null, so payloads lacking it still decode.
 */
@Serializable
data class TextPayload(
    val text: String,
    val ts: Long,
    /** Optional delete-after-read flag; null when absent. */
    val deleteAfterRead: Boolean? = null,
)
