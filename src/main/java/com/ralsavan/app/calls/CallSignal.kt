package com.ralsavan.app.calls

import com.ralsavan.app.crypto.Rand

/**
 * Helpers for call signaling: call kinds and call ids.
 */
object CallSignal {
    /** Wire `callKind` value for the given video flag. */
    fun callKindFor(video: Boolean): String = if (video) "video" else "voice"
    /**
     * Null or any unrecognized kind counts as voice. Only the exact lowercase "video" matches.
     */
    fun isVideo(callKind: String?): Boolean = callKind == "video"

    /** Fresh opaque call id: lowercase hex of 12 random bytes. */
    fun newCallId(): String = Rand.bytes(12).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}
