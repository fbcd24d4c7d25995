package com.ralsavan.app.ui.media

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import com.ralsavan.app.R
import com.ralsavan.app.crypto.B64
import com.ralsavan.app.media.FileNames
import com.ralsavan.app.ui.theme.WocColors
import com.ralsavan.app.vault.MediaRef
import com.ralsavan.app.vault.Message
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val MediaShape = RoundedCornerShape(14.dp)

/** Widest a photo/video tile grows inside a bubble. */
private val TileMax = 260.dp

/**
 * The media part of a message bubble, for every message with `media != null || once == true`
 * (a consumed view-once tombstone has no media left but still needs its "Opened" line).
 *
 * - image / video: a tile; a tap calls [onOpen] (the thread shows [FullscreenMediaViewer]).
 * - voice: play/pause through the thread's single [player].
 * - file: name and size; a tap decrypts it and opens the system "save as" picker.
 * - incoming view-once: a "Tap to view once" tile; photo/video open the viewer (which consumes
 *   the message once the bytes are shown), a file is consumed once its bytes reach the picker.
 *
 * The save picker's launcher is remembered here, above the view-once switch, so it survives the
 * message turning into a tombstone while the picker is open.
 */
@Composable
fun MessageMediaContent(
    msg: Message,
    player: VoicePlayer,
    loadBytes: suspend (MediaRef) -> ByteArray?,
    onOpen: (Message) -> Unit,
    onConsume: (Message) -> Unit,
    maxWidth: Dp,
) {
    val media = msg.media
    val pending = remember(msg.id) { mutableStateOf<ByteArray?>(null) }
    val saveLauncherMime = media?.mime?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
    val saveLauncher = rememberSaveFileLauncher(saveLauncherMime, pending)
    val incomingOnce = msg.once == true && msg.from != "me"
    when {
        msg.once == true && msg.opened == true ->
            MediaNotice(Icons.Filled.Visibility, stringResource(R.string.media_opened))
        media == null ->
            MediaNotice(Icons.Filled.BrokenImage, stringResource(R.string.media_removed))
        incomingOnce && media.kind == "file" -> Column {
            Text(stringResource(R.string.media_view_once_file), color = WocColors.accent, fontSize = 12.sp)
            Spacer(Modifier.height(4.dp))
            FileContent(media, loadBytes, once = true, onConsume = { onConsume(msg) }, pending, saveLauncher)
        }
        incomingOnce && media.kind == "voice" -> {
            // A voice note sent view-once is consumed once its bytes have been handed to the player.
            val scope = rememberCoroutineScope()
            ViewOnceTile(media.kind) {
                scope.launch {
                    loadBytes(media)?.let { player.toggle(msg.id, it); onConsume(msg) }
                }
            }
        }
        incomingOnce -> ViewOnceTile(media.kind) { onOpen(msg) }
        media.kind == "image" || media.kind == "video" ->
            ImageOrVideoContent(media, loadBytes, maxWidth) { onOpen(msg) }
        media.kind == "voice" -> VoiceContent(msg.id, media, player, loadBytes)
        else -> FileContent(media, loadBytes, once = false, onConsume = null, pending, saveLauncher)
    }
}

/** A photo (decoded from its bytes) or a video (its thumbnail, if the sender sent one, under a play mark). */
@Composable
fun ImageOrVideoContent(
    media: MediaRef,
    loadBytes: suspend (MediaRef) -> ByteArray?,
    maxWidth: Dp,
    onOpen: () -> Unit,
) {
    val isVideo = media.kind == "video"
    val bmp: ImageBitmap? = if (isVideo) rememberThumb(media.thumb) else FullBitmap(loadBytes, media)
    val ratio = aspectOf(media.w, media.h) ?: bmp?.let { aspectOf(it.width, it.height) } ?: (4f / 3f)
    Box(
        modifier = Modifier
            .width(min(maxWidth, TileMax))
            .aspectRatio(ratio)
            .clip(MediaShape)
            .background(WocColors.surfaceRaised)
            .clickable(onClick = onOpen),
        contentAlignment = Alignment.Center,
    ) {
        val label = stringResource(if (isVideo) R.string.media_video else R.string.media_photo)
        if (bmp != null) {
            Image(bitmap = bmp, contentDescription = label, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else if (!isVideo) {
            Icon(Icons.Filled.Image, contentDescription = label, tint = WocColors.textTertiary, modifier = Modifier.size(40.dp))
        }
        if (isVideo) {
            Icon(Icons.Filled.PlayCircle, contentDescription = label, tint = WocColors.textPrimary, modifier = Modifier.size(48.dp))
            media.dur?.let {
                Text(
                    formatDuration(it), color = WocColors.textPrimary, fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(8.dp),
                )
            }
        }
    }
}

/** A voice note: play/pause, progress while playing, and its length. */
@Composable
fun VoiceContent(
    msgId: String,
    media: MediaRef,
    player: VoicePlayer,
    loadBytes: suspend (MediaRef) -> ByteArray?,
) {
    val scope = rememberCoroutineScope()
    val playingThis = player.currentId == msgId
    var progress by remember { mutableFloatStateOf(0f) }
    // Polls the player while this note plays; the player itself has no position callback.
    LaunchedEffect(playingThis) {
        while (playingThis) {
            val d = player.durationMs()
            progress = if (d > 0) (player.positionMs().toFloat() / d).coerceIn(0f, 1f) else 0f
            delay(200)
        }
        progress = 0f
    }
    Row(modifier = Modifier.width(220.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { scope.launch { playVoiceMessage(playingThis, player, loadBytes, media, msgId) } }) {
            Icon(
                if (playingThis) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = stringResource(if (playingThis) R.string.media_pause else R.string.media_play),
                tint = WocColors.accent,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.media_voice), color = WocColors.textPrimary, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = WocColors.accent,
                trackColor = WocColors.border,
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(formatDuration(media.dur ?: 0), color = WocColors.textSecondary, fontSize = 12.sp)
    }
}

/**
 * A file: name, size and a download mark. A tap decrypts it and opens the "save as" picker
 * through [saveLauncher] (from [rememberSaveFileLauncher] over the same [pending]); with [once]
 * the message is consumed as soon as the bytes are handed over.
 */
@Composable
fun FileContent(
    media: MediaRef,
    loadBytes: suspend (MediaRef) -> ByteArray?,
    once: Boolean,
    onConsume: (() -> Unit)?,
    pending: MutableState<ByteArray?>,
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    val realName = FileNames.safeFileName(media.name)
    val save = fileContentSaveEffect(once, onConsume, loadBytes, media, pending, saveLauncher, realName)
    // A received file that never made it into the local store has no id to load from.
    val available = !media.id.isNullOrEmpty()
    Row(
        modifier = Modifier
            .width(240.dp)
            .clip(MediaShape)
            .background(WocColors.surfaceRaised)
            .clickable(enabled = available, onClick = save)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = stringResource(R.string.media_file), tint = WocColors.accent)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                if (media.name.isNullOrBlank()) stringResource(R.string.media_file) else realName,
                color = WocColors.textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                if (available) formatSize(media.size) else stringResource(R.string.media_file_unavailable),
                color = WocColors.textTertiary, fontSize = 12.sp,
            )
        }
        if (available) {
            Icon(Icons.Filled.Download, contentDescription = stringResource(R.string.media_file_download), tint = WocColors.textSecondary)
        }
    }
}

/** An unopened incoming view-once attachment: what it is, and "Tap to view once". */
@Composable
private fun ViewOnceTile(kind: String, onTap: () -> Unit) {
    val title = when (kind) {
        "image" -> R.string.media_view_once_photo
        "video" -> R.string.media_view_once_video
        "file" -> R.string.media_view_once_file
        else -> R.string.media_view_once
    }
    Row(
        modifier = Modifier
            .width(220.dp)
            .clip(MediaShape)
            .background(WocColors.accentSubtle)
            .clickable(onClick = onTap)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Filled.Visibility, contentDescription = null, tint = WocColors.accent)
        Column {
            Text(stringResource(title), color = WocColors.textPrimary, fontSize = 14.sp)
            Text(stringResource(R.string.media_tap_view_once), color = WocColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/** A one-line notice in place of media that is gone (consumed or removed). */
@Composable
private fun MediaNotice(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(icon, contentDescription = null, tint = WocColors.textTertiary, modifier = Modifier.size(16.dp))
        Text(text, color = WocColors.textTertiary, fontSize = 13.sp)
    }
}

/** Decodes the sender's Base64 JPEG thumbnail; null when there is none or it is not an image. */
@Composable
private fun rememberThumb(thumb: String?): ImageBitmap? = remember(thumb) {
    if (thumb.isNullOrEmpty()) null else runCatching {
        val b = B64.dec(thumb)
        BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap()
    }.getOrNull()
}

/** Width over height, kept between 1:2 and 2:1 so a tile never turns into a sliver. */
private fun aspectOf(w: Int?, h: Int?): Float? =
    if (w == null || h == null || w <= 0 || h <= 0) null else (w.toFloat() / h).coerceIn(0.5f, 2f)

/** Seconds as m:ss, e.g. 75 gives "1:15". */
internal fun formatDuration(sec: Int): String {
    val s = sec.coerceAtLeast(0)
    return String.format("%d:%02d", s / 60, s % 60)
}

/** A byte count in B, KB or MB with one decimal, e.g. 1536 gives "1.5 KB"; blank when unknown. */
internal fun formatSize(bytes: Long?): String = when {
    bytes == null || bytes < 0 -> ""
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format("%.1f KB", bytes / 1024.0)
    else -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
}
