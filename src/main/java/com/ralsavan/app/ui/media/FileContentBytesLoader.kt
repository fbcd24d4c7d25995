/*
 * Captures one media reference so its bytes can be loaded later through a no-argument call.
 */
package com.ralsavan.app.ui.media

import com.ralsavan.app.vault.MediaRef

internal fun fileContentBytesLoader(
    loadBytes: suspend (MediaRef) -> ByteArray?,
    media: MediaRef,
): suspend () -> ByteArray? = { loadBytes(media) }
