/*
 * Builds a click handler that loads a media item's bytes off the main thread, stores them in the
 * shared pending state, then opens a document picker with the file's real name as the suggested
 * title. The pending state holds the bytes for whatever handles the picker result.
 */
package com.ralsavan.app.ui.media

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.ralsavan.app.vault.MediaRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun fileContentSaveEffect(
    once: Boolean,
    onConsume: (() -> Unit)?,
    loadBytes: suspend (MediaRef) -> ByteArray?,
    media: MediaRef,
    pending: MutableState<ByteArray?>,
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    realName: String,
): () -> Unit {
    val scope = rememberCoroutineScope()
    return {
        scope.launch {
            val loader = fileContentBytesLoader(loadBytes = loadBytes, media = media)
            // Loading runs on the IO dispatcher, and a null result skips the picker and the
            // consume callback entirely.
            val data = withContext(Dispatchers.IO) { loader() }
            if (data != null) {
                // Kept until the document picker returns a destination
                pending.value = data
                // A failed launch is swallowed, so the bytes stay in pending.
                runCatching { saveLauncher.launch(realName) }
                // When once is set, the callback runs after the launch attempt even if launching
                // threw.
                if (once) onConsume?.invoke()
            }
        }
    }
}
