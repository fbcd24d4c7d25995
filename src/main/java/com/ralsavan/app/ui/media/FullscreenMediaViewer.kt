package com.ralsavan.app.ui.media

import android.media.MediaPlayer
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralsavan.app.R
import com.ralsavan.app.ui.theme.WocColors
import com.ralsavan.app.vault.MediaRef
import com.ralsavan.app.vault.Message

/**
 * Full-screen photo or video of [msg] in a secure (no screenshot) dialog. Tapping the backdrop,
 * the close mark or Back calls [onDismiss]. An incoming view-once message is handed to
 * [onConsume] once its bytes are on screen: the store copy is shredded then, while this viewer
 * keeps showing what it already decoded until it is closed.
 */
@Composable
fun FullscreenMediaViewer(
    msg: Message,
    loadBytes: suspend (MediaRef) -> ByteArray?,
    onConsume: (Message) -> Unit,
    onDismiss: () -> Unit,
) {
    val media = msg.media
    val consumeOnShow = msg.once == true && msg.opened != true && msg.from != "me"
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        val view = LocalView.current
        DisposableEffect(view) { fullscreenMediaViewerEffect(view, this) }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            val shown: Boolean = when (media?.kind) {
                "image" -> FullscreenImage(media, loadBytes)
                "video" -> FullscreenVideo(media, loadBytes)
                else -> {
                    Text(stringResource(R.string.media_unavailable), color = WocColors.textSecondary)
                    false
                }
            }
            LaunchedEffect(shown) {
                if (shown && consumeOnShow) onConsume(msg)
            }
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.action_close), tint = Color.White)
            }
        }
    }
}

/** The decoded photo, fitted to the screen; true once it shows. */
@Composable
private fun FullscreenImage(media: MediaRef, loadBytes: suspend (MediaRef) -> ByteArray?): Boolean {
    val bmp = FullscreenImageBitmap(loadBytes, media)
    if (bmp == null) {
        CircularProgressIndicator(color = WocColors.accent)
        return false
    }
    Image(
        bitmap = bmp,
        contentDescription = stringResource(R.string.media_photo),
        contentScale = ContentScale.Fit,
        // Taps on the photo itself do not close the viewer.
        modifier = Modifier.fillMaxSize().clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = fullscreenImageNoOp,
        ),
    )
    return true
}

/** The video, played once from memory on a SurfaceView; true once its bytes are loaded. */
@Composable
private fun FullscreenVideo(media: MediaRef, loadBytes: suspend (MediaRef) -> ByteArray?): Boolean {
    val bytes = produceVideoBytesState(loadBytes, media)
    val data = bytes()
    if (data == null) {
        CircularProgressIndicator(color = WocColors.accent)
        return false
    }
    var ratio by remember(data) { mutableFloatStateOf(aspectFrom(media.w, media.h)) }
    // One player per loaded blob; the effect below feeds it and releases it on dispose.
    val player = remember(data) {
        MediaPlayer().apply {
            setOnVideoSizeChangedListener { _, w, h -> if (w > 0 && h > 0) ratio = aspectFrom(w, h) }
        }
    }
    DisposableEffect(player) { fullscreenVideoEffect(this, player, data) }
    AndroidView(
        factory = { ctx -> SurfaceView(ctx).apply { holder.addCallback(playerSurfaceCallback(player)) } },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(ratio)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = fullscreenVideoNoOp,
            ),
    )
    return true
}

private fun aspectFrom(w: Int?, h: Int?): Float =
    if (w == null || h == null || w <= 0 || h <= 0) 16f / 9f else w.toFloat() / h
