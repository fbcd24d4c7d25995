/*
 * Loads a video's raw bytes on the IO dispatcher as Compose state, restarting when the media id
 * changes and holding null until loaded.
 */
package com.ralsavan.app.ui.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.ralsavan.app.vault.MediaRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun produceVideoBytesState(
    loadBytes: suspend (MediaRef) -> ByteArray?,
    media: MediaRef,
): () -> ByteArray? {
    val bytes by
        produceState<ByteArray?>(null, media.id) {
            value = withContext(Dispatchers.IO) { loadBytes(media) }
        }
    // A getter is returned so each call reads the state's current value.
    return { bytes }
}
