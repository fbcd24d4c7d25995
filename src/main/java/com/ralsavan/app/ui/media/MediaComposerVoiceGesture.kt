package com.ralsavan.app.ui.media

import J.c0_2
import a0.c_2
import android.content.Context
import c.i
import com.ralsavan.app.R
import com.ralsavan.app.media.MediaInput
import com.ralsavan.app.media.VoiceRecorder
import h0.a
import l0.b_2
import m2.k_2
import t.e1

/** Hold-to-record gesture: records while the pointer stays down; dragging up more than 140px arms cancelling. */
suspend fun mediaComposerVoiceGesture(scope: b_2, context: Context, requestMic: i, recorder: VoiceRecorder, onError: (Int) -> Unit, haptic: a, emitMedia: (MediaInput) -> Unit, recording: c0_2<Boolean>, cancelArmed: c0_2<Boolean>) { val down = e1.c(scope, 2); if (!hasPermission(context, "android.permission.RECORD_AUDIO")) { requestMic.a("android.permission.RECORD_AUDIO"); return }; if (!recorder.start()) { onError(R.string.media_perm_mic_denied); return }; recording.value = true; (haptic as h0.b_2).a(0); cancelArmed.value = false; val startY = c_2.e(down.c); while (true) { val change = k_2.n0(b_2.u(scope).a); if (change != null) { cancelArmed.value = startY - c_2.e(change.c) > 140.0f; if (change.d) continue }; break }; recording.value = false; if (cancelArmed.value) recorder.cancel() else { val input = recorder.stop(); if (input != null) emitMedia(input) }; cancelArmed.value = false }
