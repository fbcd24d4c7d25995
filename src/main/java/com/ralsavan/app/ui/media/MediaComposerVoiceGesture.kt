package com.ralsavan.app.ui.media

import android.Manifest
import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.ralsavan.app.R
import com.ralsavan.app.media.MediaInput
import com.ralsavan.app.media.VoiceRecorder

/** Hold-to-record gesture: records while the pointer stays down; dragging up more than 140px arms cancelling. */
suspend fun AwaitPointerEventScope.mediaComposerVoiceGesture(context: Context, requestMic: ActivityResultLauncher<String>, recorder: VoiceRecorder, onError: (Int) -> Unit, haptic: HapticFeedback, emitMedia: (MediaInput) -> Unit, recording: MutableState<Boolean>, cancelArmed: MutableState<Boolean>) { val down = awaitFirstDown(); if (!hasPermission(context, Manifest.permission.RECORD_AUDIO)) { requestMic.launch(Manifest.permission.RECORD_AUDIO); return }; if (!recorder.start()) { onError(R.string.media_perm_mic_denied); return }; recording.value = true; haptic.performHapticFeedback(HapticFeedbackType.LongPress); cancelArmed.value = false; val startY = down.position.y; while (true) { val change = awaitPointerEvent().changes.firstOrNull(); if (change != null) { cancelArmed.value = startY - change.position.y > 140.0f; if (change.pressed) continue }; break }; recording.value = false; if (cancelArmed.value) recorder.cancel() else { val input = recorder.stop(); if (input != null) emitMedia(input) }; cancelArmed.value = false }
