package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

/**
 * Serializable description of a media attachment; only [kind] is required.
 */
@Serializable
data class MediaRef(
    val kind: String,
    val mime: String? = null,
    val name: String? = null,
    val id: String? = null,
    val key: String? = null,
    val nonce: String? = null,
    val size: Long? = null,
    val bucket: Int? = null,
    val dur: Int? = null,
    val w: Int? = null, val h: Int? = null,
    val waveform: List<Double>? = null,
    val thumb: String? = null,
    val once: Boolean? = null,
)
