package com.ralsavan.app.chat

import kotlinx.serialization.Serializable

/**
 * Serializable description of a media attachment; the attachment data itself is
 * referenced by [blobId].
 */
@Serializable
data class MediaDescriptor(
    val kind: String = "media",
    val mediaKind: String,
    val blobId: String,
    val key: String,
    val nonce: String,
    val mime: String,
    val size: Long,
    val ts: Long,
    val dur: Int? = null,
    val w: Int? = null,
    val h: Int? = null,
    val waveform: List<Double>? = null,
    val thumb: String? = null,
    val name: String? = null,
    val viewOnce: Boolean? = null,
    val deleteAfterRead: Boolean? = null,
    val ttl: Long? = null,
)
