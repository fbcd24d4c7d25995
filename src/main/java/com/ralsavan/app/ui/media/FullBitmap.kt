/*
 * Loads a media item's bytes on the IO dispatcher and decodes them into a Compose ImageBitmap. The
 * result is exposed as state, so the caller recomposes once decoding finishes.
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
internal fun FullBitmap(
    loadBytes: suspend (MediaRef) -> ByteArray?,
    media: MediaRef,
): ImageBitmap? {
    // Restarts loading when the stored media id changes, showing null until decoding finishes.
    val bmp by
        produceState<ImageBitmap?>(null, media.id) {
            value =
                withContext(Dispatchers.IO) {
                    // Missing bytes, an exception and data that decodeByteArray cannot read (it
                    // returns null) all end as a null bitmap.
                    loadBytes(media)?.let { b ->
                        runCatching { BitmapFactory.decodeByteArray(b, 0, b.size) }
                            .getOrNull()
                            ?.asImageBitmap()
                    }
                }
        }
    return bmp
}
