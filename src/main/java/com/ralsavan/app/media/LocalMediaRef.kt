package com.ralsavan.app.media

/** A self-describing, re-openable reference to a locally-encrypted media blob:
 * its id, Base64 key and nonce, bucket and size. */
data class LocalMediaRef(
    val id: String,
    val keyB64: String,
    val nonceB64: String,
    val bucket: Int,
    val size: Int,
)
