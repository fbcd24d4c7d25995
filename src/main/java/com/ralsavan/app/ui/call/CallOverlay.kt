/*
 * Shows a full-screen call screen driven by the snapshot flow from CallManager, and shows nothing
 * while that snapshot is IDLE. CallOverlay owns the side effects: audio routing, ring cues, the
 * timed dismissal after a call ends and permission checks before accepting. It then draws layers
 * in order: a video background, the header, a local preview inset and the control row. The speaker
 * flag lives in CallOverlay and is passed down to InCallControls, while mute and camera state come
 * from the snapshot. VideoRenderer wraps a WebRTC SurfaceViewRenderer, and bindSink attaches it to
 * the connection as either the local or the remote sink.
 */
package com.ralsavan.app.ui.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralsavan.app.R
import com.ralsavan.app.calls.CallManager
import com.ralsavan.app.calls.CallSnapshot
import com.ralsavan.app.calls.CallState
import com.ralsavan.app.calls.RtcConnection
import com.ralsavan.app.calls.WebRtc
import com.ralsavan.app.calls.WebRtcConnection
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.ui.theme.WocColors
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Full-screen call UI. Renders whenever [CallManager] is in a
 * non-IDLE phase and handles mic/camera permission requests before accepting.
 *
 * The remote stream renders full-bleed with the local preview as a small inset for video; for
 * voice there is a large avatar plus status. Brief end-state retention lets the user read
 * "Call ended" before the overlay dismisses itself.
 */
@Composable
fun CallOverlay() {
    val callManager = ServiceLocator.callManager
    val snapshot by callManager.state.collectAsStateWithLifecycle()
    // Because of this early return, none of the remembered state or effects below exist while
    // idle. Leaving IDLE creates them fresh, and returning to IDLE disposes them, which restores
    // the audio mode and stops the ringer.
    if (snapshot.state == CallState.IDLE) return

    val context = LocalContext.current
    // Put audio into communication mode. The speaker starts on for video calls and off
    // (earpiece) for voice calls; the user can toggle it with the speaker button.
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // The remember call has no key, so this takes snapshot.video only when the overlay first
    // composes. Later snapshot changes never reset a choice the user has made.
    var speakerOn by remember { mutableStateOf(snapshot.video) }
    // Keyed on Unit, so communication mode is set once per overlay lifetime. runCatching swallows
    // any exception AudioManager throws here and on dispose.
    DisposableEffect(Unit) {
        runCatching { audio.mode = AudioManager.MODE_IN_COMMUNICATION }
        onDispose {
            runCatching {
                audio.isSpeakerphoneOn = false
                audio.mode = AudioManager.MODE_NORMAL
            }
        }
    }
    // This runs on first composition as well, which applies the initial speaker value; it runs
    // again on every toggle.
    LaunchedEffect(speakerOn) { runCatching { audio.isSpeakerphoneOn = speakerOn } }

    // Phone-call cues: ringing while incoming, ringback while dialing out,
    // stopped otherwise.
    val ringer = remember { CallRinger(context) }
    // Stopping on dispose covers the case where the overlay leaves composition while the ringer is
    // still playing.
    DisposableEffect(Unit) { onDispose { ringer.stop() } }
    // Keyed on both values, so a change to either re-evaluates the cue. For example, CONNECTING
    // with direction "in" stops the sound, while CONNECTING with "out" keeps the ringback.
    LaunchedEffect(snapshot.state, snapshot.direction) {
        when {
            snapshot.state == CallState.INCOMING -> ringer.playIncoming()
            (snapshot.state == CallState.OUTGOING || snapshot.state == CallState.CONNECTING) &&
                snapshot.direction == "out" -> ringer.playRingback()
            else -> ringer.stop()
        }
    }

    // Hold the ended state briefly, then dismiss back to the app.
    LaunchedEffect(snapshot.state) {
        // This effect is keyed on state, so leaving ENDED during the delay cancels the coroutine
        // and dismiss is never called.
        if (snapshot.state == CallState.ENDED) {
            // For example, reason "busy" holds the screen for 2000 ms; "hangup" or a null reason
            // holds it for 1400 ms.
            val failed = snapshot.reason == "failed" || snapshot.reason == "busy" || snapshot.reason == "no_answer"
            delay(if (failed) 2000 else 1400)
            callManager.dismiss()
        }
    }

    // Rebuilt on each recomposition; audio is always required, and the camera only for video
    // calls.
    val neededPerms = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        if (snapshot.video) add(Manifest.permission.CAMERA)
    }
    // A permission that is missing or false in the result still counts if it is already granted
    // when the callback runs. Any remaining denial declines the call rather than leaving it
    // ringing.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        // Accept only once every needed permission is granted; otherwise decline the call.
        val allGranted = neededPerms.all { result[it] == true || hasPermission(context, it) }
        if (allGranted) callManager.accept() else callManager.decline()
    }
    // If everything is already granted, the call is accepted without showing the system dialog.
    val accept = {
        val have = neededPerms.all { hasPermission(context, it) }
        if (have) callManager.accept() else permLauncher.launch(neededPerms.toTypedArray())
    }

    // Box children draw in declaration order, so the full-screen video sits behind the header, the
    // inset and the controls.
    Box(Modifier.fillMaxSize().background(WocColors.bg), contentAlignment = Alignment.Center) {
        // Video calls: the remote stream fills the screen once connecting or live; while
        // dialing out, the local camera is shown full-screen instead.
        if (snapshot.video) {
            // INCOMING and ENDED get no video layer, only the plain background.
            when (snapshot.state) {
                CallState.IN_CALL, CallState.CONNECTING -> VideoRenderer(snapshot.connection, local = false, mirror = false, modifier = Modifier.fillMaxSize())
                CallState.OUTGOING -> VideoRenderer(snapshot.connection, local = true, mirror = true, modifier = Modifier.fillMaxSize())
                else -> Unit
            }
        }

        // Header with the status line for the current phase.
        when (snapshot.state) {
            // A null duration is shown as "0:00".
            CallState.IN_CALL -> CallHeader(snapshot, subtitle = formatDuration(snapshot.durationSec))
            CallState.CONNECTING -> CallHeader(snapshot, subtitle = stringResource(R.string.call_connecting))
            CallState.OUTGOING -> CallHeader(snapshot, subtitle = stringResource(R.string.call_ringing))
            CallState.INCOMING -> CallHeader(snapshot, subtitle = stringResource(if (snapshot.video) R.string.call_incoming_video else R.string.call_incoming_voice))
            CallState.ENDED -> CallHeader(snapshot, subtitle = endedSubtitle(snapshot))
            else -> Unit
        }

        // The inset appears only while connecting or live with the camera on. During OUTGOING the
        // local feed already fills the screen.
        if (snapshot.video && snapshot.cameraOn && (snapshot.state == CallState.IN_CALL || snapshot.state == CallState.CONNECTING)) {
            VideoRenderer(
                snapshot.connection,
                local = true,
                mirror = true,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
                    .size(108.dp, 156.dp)
                    .clip(RoundedCornerShape(14.dp)),
            )
        }

        // Controls
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(bottom = 44.dp),
            contentAlignment = Alignment.Center,
        ) {
            when (snapshot.state) {
                // Dialing out, connecting and live share one control set. Speaker state is flipped
                // in CallOverlay through onSpeaker, and everything else goes through the manager.
                CallState.IN_CALL, CallState.CONNECTING, CallState.OUTGOING -> InCallControls(
                    snapshot = snapshot,
                    speakerOn = speakerOn,
                    onSpeaker = { speakerOn = !speakerOn },
                    manager = callManager,
                )
                // Accept goes through the permission gate; decline calls the manager directly.
                CallState.INCOMING -> IncomingControls(onAccept = accept, onDecline = { callManager.decline() })
                else -> Unit
            }
        }
    }
}

@Composable
private fun CallHeader(snapshot: CallSnapshot, subtitle: String) {
    // Once a video call is connecting, live or ended, the remote stream fills the screen, so the
    // avatar is omitted there; the name and status stay. Voice calls always show the avatar.
    val showAvatarAndName = !(snapshot.video && snapshot.state != CallState.OUTGOING && snapshot.state != CallState.INCOMING)
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 96.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the avatar circle and its spacer are conditional; the name and subtitle below are
        // always drawn.
        if (showAvatarAndName) {
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(WocColors.accent),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character after trimming, uppercased, so " zed" gives "Z". A
                // null, empty or all-blank peer shows a bullet.
                Text(
                    text = snapshot.peer?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "•",
                    color = WocColors.avatarMonogram,
                    style = MaterialTheme.typography.displaySmall,
                )
            }
            Spacer(Modifier.height(18.dp))
        }
        // A null peer falls back to a generic title resource.
        Text(
            text = snapshot.peer ?: stringResource(R.string.thread_title_fallback),
            color = WocColors.textPrimary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = subtitle,
            color = WocColors.textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
private fun InCallControls(
    snapshot: CallSnapshot,
    speakerOn: Boolean,
    onSpeaker: () -> Unit,
    manager: CallManager,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Highlighted when muted; the label names the action a tap will perform, not the current
        // state.
        RoundControl(
            icon = if (snapshot.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
            label = stringResource(if (snapshot.muted) R.string.call_unmute else R.string.call_mute),
            bg = if (snapshot.muted) WocColors.accent else WocColors.surfaceRaised,
            onClick = { manager.toggleMute() },
        )
        RoundControl(
            icon = Icons.Filled.VolumeUp,
            label = stringResource(R.string.call_speaker),
            bg = if (speakerOn) WocColors.accent else WocColors.surfaceRaised,
            onClick = onSpeaker,
        )
        if (snapshot.video) {
            // The highlight is inverted compared with mute: accent marks the camera as off.
            RoundControl(
                icon = if (snapshot.cameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                label = stringResource(if (snapshot.cameraOn) R.string.call_camera_off else R.string.call_camera_on),
                bg = if (snapshot.cameraOn) WocColors.surfaceRaised else WocColors.accent,
                onClick = { manager.toggleCamera() },
            )
            RoundControl(
                icon = Icons.Filled.Cameraswitch,
                label = stringResource(R.string.call_flip_camera),
                bg = WocColors.surfaceRaised,
                onClick = { manager.switchCamera() },
            )
        }
        // Hang up is offered in every state that uses these controls, including OUTGOING.
        RoundControl(
            icon = Icons.Filled.CallEnd,
            label = stringResource(R.string.call_hangup),
            bg = WocColors.danger,
            onClick = { manager.hangup() },
        )
    }
}

@Composable
private fun IncomingControls(onAccept: () -> Unit, onDecline: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // With SpaceBetween and this order, decline sits at the left edge and accept at the right.
        RoundControl(icon = Icons.Filled.CallEnd, label = stringResource(R.string.call_decline), bg = WocColors.danger, onClick = onDecline)
        RoundControl(icon = Icons.Filled.Call, label = stringResource(R.string.call_accept), bg = WocColors.success, onClick = onAccept)
    }
}

@Composable
private fun RoundControl(icon: ImageVector, label: String, bg: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(62.dp)
                .clip(CircleShape)
                .background(bg)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The label is also the content description, so screen readers announce the same text
            // shown under the button.
            Icon(icon, contentDescription = label, modifier = Modifier.size(26.dp), tint = Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = WocColors.textTertiary, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun VideoRenderer(connection: RtcConnection?, local: Boolean, mirror: Boolean, modifier: Modifier = Modifier) {
    // With no connection yet, an empty box of the same size keeps the layout stable.
    if (connection == null) {
        Box(modifier.background(WocColors.surface))
        return
    }
    // factory builds and binds the renderer once per view. update re-binds it on each
    // recomposition so it follows the current connection, and onRelease frees the renderer when
    // the view leaves composition.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // Initialises with the shared EGL context from WebRtc and no renderer event
                // callbacks. Any failure is swallowed, and setup continues.
                runCatching { init(WebRtc.eglBase.eglBaseContext, null) }
                setEnableHardwareScaler(true)
                // Aspect-fill crops the frame to fill the view instead of letterboxing it.
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setMirror(mirror)
                bindSink(connection, local, this)
            }
        },
        update = { view -> bindSink(connection, local, view) },
        onRelease = { view -> runCatching { view.release() } },
    )
}

// Attaches the view as the local or remote sink; only WebRTC-backed connections carry video.
private fun bindSink(connection: RtcConnection, local: Boolean, view: SurfaceViewRenderer) {
    // Any other RtcConnection type returns early, leaving the renderer without a sink.
    val rtc = connection as? WebRtcConnection ?: return
    if (local) rtc.attachLocalSink(view) else rtc.attachRemoteSink(view)
}

/**
 * "busy" and "failed" share one message. These match the reasons that, together with "no_answer",
 * get the longer hold before dismissal; null or any other reason shows the generic text.
 */
@Composable
private fun endedSubtitle(snapshot: CallSnapshot): String = when (snapshot.reason) {
    "no_answer" -> stringResource(R.string.call_no_answer)
    "busy", "failed" -> stringResource(R.string.call_unavailable)
    else -> stringResource(R.string.call_ended)
}

/**
 * Minutes are never rolled into hours. For example, 125 gives m=2, s=5, "2:05", and 3725 gives
 * "62:05".
 */
private fun formatDuration(sec: Int?): String {
    val total = sec ?: 0
    val m = total / 60
    val s = total % 60
    return String.format("%d:%02d", m, s)
}

private fun hasPermission(context: Context, permission: String): Boolean =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
