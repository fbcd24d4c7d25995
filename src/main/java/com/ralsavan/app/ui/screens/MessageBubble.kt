package com.ralsavan.app.ui.screens

import android.text.format.DateFormat
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralsavan.app.R
import com.ralsavan.app.ui.media.MessageMediaContent
import com.ralsavan.app.ui.media.VoicePlayer
import com.ralsavan.app.ui.theme.WocColors
import com.ralsavan.app.vault.Ephemeral
import com.ralsavan.app.vault.MediaRef
import com.ralsavan.app.vault.Message
import com.ralsavan.app.vault.ReplyRef
import java.util.Date
import kotlinx.coroutines.flow.StateFlow

/** Sender id the vault stores on the user's own messages. */
internal const val FROM_ME = "me"

/**
 * One message of the thread: reply quote, media or view-once tombstone, body, then the meta row
 * (countdown, time, status ticks). [last] closes its group with a tail corner; the bubble is at
 * most [max] wide. Long press hands the message to [longPress] (the action menu).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    msg: Message,
    last: Boolean,
    max: Dp,
    player: VoicePlayer,
    nowFlow: StateFlow<Long>,
    load: suspend (MediaRef) -> ByteArray?,
    open: (Message) -> Unit,
    consume: (Message) -> Unit,
    longPress: (Message) -> Unit,
) {
    val mine = msg.from == FROM_ME
    // The group's last bubble gets a sharp corner on its sender's side.
    val shape = RoundedCornerShape(
        topStart = 16.dp, topEnd = 16.dp,
        bottomStart = if (!mine && last) 4.dp else 16.dp,
        bottomEnd = if (mine && last) 4.dp else 16.dp,
    )
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Column(
            Modifier
                .widthIn(max = max)
                .clip(shape)
                .background(if (mine) WocColors.accentSubtle else WocColors.surfaceRaised)
                .combinedClickable(onClick = MessageBubbleNoOp, onLongClick = { longPress(msg) })
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            msg.replyTo?.let { ReplyQuote(it) }
            // Media, or the tombstone a consumed view-once message leaves behind.
            if (msg.media != null || msg.once == true) {
                MessageMediaContent(msg, player, load, open, consume, max - 24.dp)
                if (msg.body.isNotEmpty()) Spacer(Modifier.height(4.dp))
            }
            if (msg.body.isNotEmpty()) {
                Text(msg.body, color = WocColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
            }
            Row(
                Modifier.align(Alignment.End).padding(top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (msg.expiresAt != null) {
                    TtlCountdown(msg, nowFlow)
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    DateFormat.getTimeFormat(LocalContext.current).format(Date(msg.ts)),
                    color = WocColors.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
                if (mine) {
                    Spacer(Modifier.width(4.dp))
                    StatusTicks(msg.status)
                }
            }
        }
        val reactions = msg.reactions
        if (!reactions.isNullOrEmpty()) {
            Text(
                reactions.joinToString(" "),
                modifier = Modifier
                    .padding(top = 2.dp)
                    .background(WocColors.surface, RoundedCornerShape(50))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** The quoted message above a reply's body. */
@Composable
private fun ReplyQuote(ref: ReplyRef) {
    Column(
        Modifier
            .padding(bottom = 4.dp)
            .background(WocColors.surface, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Text(
            if (ref.from == FROM_ME) stringResource(R.string.thread_reply_you) else ref.from,
            color = WocColors.accent,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            ref.preview,
            color = WocColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Live time left of a disappearing message; only this row follows the 1 s ticker. */
@Composable
private fun TtlCountdown(msg: Message, nowFlow: StateFlow<Long>) {
    val now by nowFlow.collectAsState()
    val left = ttlShortLabel(Ephemeral.msRemaining(msg, now) ?: 0L)
    val desc = stringResource(R.string.countdown_desc, left)
    Row(Modifier.semantics { contentDescription = desc }, verticalAlignment = Alignment.CenterVertically) {
        ClockGlyph(WocColors.accent, 12)
        Spacer(Modifier.width(2.dp))
        Text(left, color = WocColors.accent, style = MaterialTheme.typography.labelSmall)
    }
}

/** Ticks of an outgoing message: sending (clock) > sent (✓) > delivered (✓✓) > read (blue ✓✓). */
@Composable
private fun StatusTicks(status: String) {
    val (marks, color, descId) = when (status) {
        "sending" -> Triple(null, WocColors.textTertiary, R.string.thread_status_sending)
        "delivered" -> Triple("✓✓", WocColors.textTertiary, R.string.thread_status_delivered)
        // strings.xml has no thread_status_read; a read message is described as delivered and
        // told apart by the tick colour.
        "read" -> Triple("✓✓", WocColors.tick, R.string.thread_status_delivered)
        "failed" -> Triple("!", WocColors.danger, R.string.thread_status_failed)
        else -> Triple("✓", WocColors.textTertiary, R.string.thread_status_sent)
    }
    val desc = stringResource(descId)
    Box(Modifier.semantics { contentDescription = desc }) {
        if (marks == null) ClockGlyph(color, 12)
        else Text(marks, color = color, style = MaterialTheme.typography.labelSmall)
    }
}
