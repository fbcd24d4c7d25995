package com.ralsavan.app.chat

import com.ralsavan.app.vault.ReplyRef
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
    /** The quoted message, as the sender's thread holds it (from = "me" or the peer). */
    val replyTo: ReplyRef? = null,
)
