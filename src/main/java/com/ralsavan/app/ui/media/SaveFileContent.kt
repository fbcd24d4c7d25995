/*
 * Writes bytes to a content URI and closes the stream, silently doing nothing on a null stream or
 * any failure.
 */
package com.ralsavan.app.ui.media

import android.content.Context
import android.net.Uri

internal suspend fun writeSavedFile(
    context: Context,
    uri: Uri,
    bytes: ByteArray,
) {
    runCatching {
        context.contentResolver.openOutputStream(uri)?.use { os -> os.write(bytes) }
    }
}
