/*
 * Produces a full-size ImageBitmap for the fullscreen viewer by reading the media bytes on the IO
 * dispatcher and decoding them into observable Compose state.
 */
package com.ralsavan.app.ui.media

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.ralsavan.app.vault.MediaRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun FullscreenImageBitmap(
    loadBytes: suspend (MediaRef) -> ByteArray?,
    media: MediaRef,
): ImageBitmap? {
    // Keyed on the stored media id, so a new id restarts the load and shows null until it finishes.
    val bmp by
        produceState<ImageBitmap?>(null, media.id) {
            value =
                withContext(Dispatchers.IO) {
                    // Each failure path yields null: no bytes, a thrown decode error, or a null
                    // return from decodeByteArray for unreadable data.
                    loadBytes(media)?.let { b ->
                        runCatching { BitmapFactory.decodeByteArray(b, 0, b.size) }
                            .getOrNull()
                            ?.asImageBitmap()
                    }
                }
        }
    return bmp
}
