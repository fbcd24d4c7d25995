package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

/** Snapshot of a quoted message. */
@Serializable
data class ReplyRef(
    val id: String,
    val from: String,
    /** Preview text of the quoted message. */
    val preview: String,
)
