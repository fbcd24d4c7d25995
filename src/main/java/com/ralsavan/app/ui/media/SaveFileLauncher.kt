package com.ralsavan.app.ui.media

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The system "save as" picker for a decrypted attachment. Launch it with the suggested file
 * name once [pending] holds the plaintext; the bytes are written to the chosen document and
 * [pending] is cleared either way, so the plaintext does not linger after the picker closes.
 */
@Composable
fun rememberSaveFileLauncher(
    mime: String,
    pending: MutableState<ByteArray?>,
): ManagedActivityResultLauncher<String, Uri?> {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    return rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mime)) { uri ->
        val bytes = pending.value
        pending.value = null
        if (uri != null && bytes != null) {
            scope.launch { withContext(Dispatchers.IO) { writeSavedFile(context, uri, bytes) } }
        }
    }
}
