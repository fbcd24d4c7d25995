package com.ralsavan.app.media

/**
 * One attachment ready to send, still in plaintext memory: [kind] is "image", "video", "voice"
 * or "file", [durationSec] is set for voice notes only. [name] is the sanitised display name,
 * kept for files so the peer can save them under it; [viewOnce] marks media the peer may open
 * only once (the composer's toggle sets it with copy()).
 */
data class MediaInput(
    val kind: String,
    val mime: String,
    val bytes: ByteArray,
    val durationSec: Int? = null,
    val name: String? = null,
    val viewOnce: Boolean = false,
)
