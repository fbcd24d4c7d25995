/*
 * Keeps one Camera2Controller for the dialog's lifetime and closes it when the composable leaves
 * composition. The controller begins streaming only once the SurfaceView hands over its first
 * surface, so the preview drives when the camera opens. Both controller callbacks, for errors and
 * for captured stills, go through the same remembered coroutine scope and the latest caller
 * lambdas.
 */
package com.ralsavan.app.ui.media

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralsavan.app.R
import kotlinx.coroutines.launch

/**
 * In-app camera: a full-screen secure dialog with the back camera's preview and a shutter.
 * The still comes back as JPEG bytes through [onJpeg] and never touches storage. Camera
 * callbacks arrive on the controller's own thread and are moved to the main thread here. The
 * caller must hold the CAMERA permission.
 */
@Composable
fun CameraCaptureDialog(
    onJpeg: (ByteArray) -> Unit,
    onError: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered with the application context, so the controller survives recompositions and holds
    // no Activity.
    val controller = remember { Camera2Controller(context.applicationContext) }
    // Keyed on the remembered controller, so this runs once and closes the camera only when the
    // dialog leaves composition.
    DisposableEffect(controller) { onDispose { controller.close() } }
    // Results can arrive after a recomposition has passed new lambdas; reading .value at delivery
    // time calls the newest onJpeg and onError.
    val latestJpeg = rememberUpdatedState(onJpeg)
    val latestError = rememberUpdatedState(onError)
    // Launching on the composition scope brings the error onto the main thread, and nothing runs
    // once the dialog is disposed, because that scope is then cancelled.
    val fail: () -> Unit = { scope.launch { latestError.value() } }

    // Without this flag the dialog keeps the platform's narrow width and the preview could not
    // fill the screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val view = LocalView.current
        // Uses the dialog window's own view, which LocalView gives inside Dialog, with the same
        // setup FullscreenMediaViewer applies.
        DisposableEffect(view) { fullscreenMediaViewerEffect(view, this) }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AndroidView(
                factory = { ctx ->
                    SurfaceView(ctx).apply {
                        holder.addCallback(object : SurfaceHolder.Callback {
                            // The flag belongs to this callback object, so each SurfaceView gets
                            // exactly one start.
                            private var started = false
                            override fun surfaceCreated(h: SurfaceHolder) {
                                // The camera is opened once, on the first surface.
                                if (started) return
                                started = true
                                controller.start(h.surface, fail)
                            }
                            // The camera is released only by the onDispose above, not when the
                            // surface changes or goes away.
                            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
                            override fun surfaceDestroyed(h: SurfaceHolder) {}
                        })
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_close), tint = Color.White)
            }
            val shutterLabel = stringResource(R.string.media_take_photo)
            // Each tap asks for a still; the JPEG is relaunched on the scope so onJpeg runs on the
            // main thread.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp)
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .border(4.dp, Color.Gray, CircleShape)
                    .semantics { contentDescription = shutterLabel }
                    .clickable { controller.capture { jpeg -> scope.launch { latestJpeg.value(jpeg) } } },
            )
        }
    }
}
