package com.ralsavan.app.crypto

/** An encrypted+padded media blob together with what is needed to open it. */
data class SealedMedia(
    val ct: ByteArray,      // encrypted padded media
    val keyB64: String,     // per-object AES-256-GCM key, base64
    val nonceB64: String,   // nonce, base64
    val bucket: Int,        // padded plaintext length
    val size: Int           // original length
)
