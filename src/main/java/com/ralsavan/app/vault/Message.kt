package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

/**
 * A stored or received chat message. Every field after status defaults to null, so encoded data
 * that lacks it still decodes, and null there means unset rather than false or zero.
 */
@Serializable
data class Message(
    val id: String,
    val from: String,
    val body: String,
    val ts: Long,
    val status: String,
    // Server-assigned id, when one is known.
    val serverId: String? = null,
    // True when the message should be deleted after it has been read.
    val deleteAfterRead: Boolean? = null,
    // True once a read receipt has been sent for this message.
    val readSent: Boolean? = null,
    // Set when this message carries media.
    val media: MediaRef? = null,
    // True for a view-once message.
    val once: Boolean? = null,
    // Time-to-live window of the message.
    val ttl: Long? = null,
    // Absolute time at which the message expires.
    val expiresAt: Long? = null,
    val opened: Boolean? = null,
    val viewed: Long? = null,
    // Message this one replies to; null for normal messages.
    val replyTo: ReplyRef? = null,
    // Reactions added to this message.
    val reactions: List<String>? = null
)
