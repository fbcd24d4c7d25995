package com.ralsavan.app.ui.media

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralsavan.app.R
import com.ralsavan.app.media.MediaInput
import com.ralsavan.app.media.PreparedMedia
import com.ralsavan.app.media.VoiceRecorder
import com.ralsavan.app.ui.theme.WocColors
import kotlinx.coroutines.launch

/**
 * The composer's attach button: a menu of Gallery (photo or video), Camera (the in-app camera,
 * so nothing lands in the shared gallery) and File, plus a "View once" switch applied to what is
 * picked next. Each pick is read into memory and handed to [onMedia]; a too-large or unreadable
 * one goes to [onError] as a string id (media_too_large / media_failed / media_perm_camera_denied).
 */
@Composable
fun MediaAttachButton(
    onMedia: (MediaInput) -> Unit,
    onError: (Int) -> Unit,
    enabled: Boolean = true,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    var viewOnce by remember { mutableStateOf(false) }
    var camera by remember { mutableStateOf(false) }
    val emit = rememberUpdatedState(onMedia)
    val fail = rememberUpdatedState(onError)

    val deliver: (PreparedMedia) -> Unit = { prepared ->
        when (prepared) {
            is PreparedMedia.Ok -> emit.value(prepared.input.copy(viewOnce = viewOnce))
            PreparedMedia.TooLarge -> fail.value(R.string.media_too_large)
            PreparedMedia.Failed -> fail.value(R.string.media_failed)
        }
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // An empty kind lets the mime type decide between photo and video.
        if (uri != null) scope.launch { deliver(preparedFromUri(context, uri, "")) }
    }
    val file = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { deliver(preparedFileFromUri(context, uri)) }
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera = true else fail.value(R.string.media_perm_camera_denied)
    }

    Box {
        IconButton(onClick = { menu = true }, enabled = enabled) {
            Icon(Icons.Filled.AttachFile, contentDescription = stringResource(R.string.media_attach), tint = WocColors.textSecondary)
        }
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.media_pick_gallery)) },
                leadingIcon = { Icon(Icons.Filled.Photo, contentDescription = null) },
                onClick = {
                    menu = false
                    gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.media_take_photo)) },
                leadingIcon = { Icon(Icons.Filled.PhotoCamera, contentDescription = null) },
                onClick = {
                    menu = false
                    if (hasPermission(context, Manifest.permission.CAMERA)) camera = true
                    else cameraPermission.launch(Manifest.permission.CAMERA)
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.media_attach_file)) },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null) },
                onClick = {
                    menu = false
                    file.launch(arrayOf("*/*"))
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(if (viewOnce) R.string.media_view_once_on else R.string.media_view_once)) },
                leadingIcon = { Icon(Icons.Filled.Visibility, contentDescription = null) },
                trailingIcon = { Checkbox(checked = viewOnce, onCheckedChange = { viewOnce = it }) },
                onClick = { viewOnce = !viewOnce },
            )
        }
    }

    if (camera) {
        CameraCaptureDialog(
            onJpeg = { jpeg -> camera = false; deliver(preparedImageBytes(jpeg)) },
            onError = { camera = false; fail.value(R.string.media_failed) },
            onDismiss = { camera = false },
        )
    }
}

/**
 * The hold-to-record mic: press and hold records a voice note, release sends it through
 * [onMedia], sliding up more than 140px before releasing cancels it. [recording] and
 * [cancelArmed] are the caller's, so the composer can swap its text field for
 * [VoiceRecordingBar] while a note records. The recording is dropped if the button leaves the
 * screen mid-way.
 */
@Composable
fun VoiceRecordButton(
    onMedia: (MediaInput) -> Unit,
    onError: (Int) -> Unit,
    recording: MutableState<Boolean>,
    cancelArmed: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val recorder = remember { VoiceRecorder(context.applicationContext) }
    DisposableEffect(recorder) { RecorderDisposable(recorder) }
    val emit = rememberUpdatedState(onMedia)
    val fail = rememberUpdatedState(onError)
    // The first press only asks for the mic; the user holds again once it is granted.
    val requestMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) fail.value(R.string.media_perm_mic_denied)
    }
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (recording.value) WocColors.accent else WocColors.surfaceRaised)
            .pointerInput(recorder) {
                awaitEachGesture {
                    mediaComposerVoiceGesture(
                        context, requestMic, recorder, { fail.value(it) }, haptic,
                        { emit.value(it) }, recording, cancelArmed,
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Mic,
            contentDescription = stringResource(R.string.media_record),
            tint = if (recording.value) WocColors.bg else WocColors.textSecondary,
        )
    }
}

/** Shown in place of the text field while [VoiceRecordButton] records. */
@Composable
fun VoiceRecordingBar(cancelArmed: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.FiberManualRecord, contentDescription = null, tint = WocColors.danger, modifier = Modifier.size(12.dp))
        Text(stringResource(R.string.media_recording), color = WocColors.textPrimary, fontSize = 14.sp)
        Text(
            // Once the finger is far enough up, releasing cancels: say so instead of the hint.
            stringResource(if (cancelArmed) R.string.media_cancelled else R.string.media_slide_cancel),
            color = if (cancelArmed) WocColors.danger else WocColors.textTertiary,
            fontSize = 13.sp,
        )
    }
}
