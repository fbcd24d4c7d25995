package com.ralsavan.app.ui.screens

import com.ralsavan.app.vault.Conversation
import com.ralsavan.app.vault.Message
import java.text.DateFormat
import java.util.Date

/**
 * The chat list's view of a conversation: its newest message gives the preview, the time label
 * and the sort key. A conversation without messages (a fresh Notes or chat) sorts last.
 */
fun Conversation.toRow(): ChatRow {
    val last = messages.maxByOrNull { it.ts }
    return ChatRow(
        id = id,
        title = title,
        avatarColor = avatarColor,
        unread = unread,
        muted = muted,
        prefix = last?.let { previewPrefix(it, isGroup) }.orEmpty(),
        body = last?.let { previewBody(it) }.orEmpty(),
        hasMessage = last != null,
        timeLabel = last?.let { rowTimeLabel(it.ts) }.orEmpty(),
        sortTs = last?.ts ?: 0L,
    )
}

/** "You: " on the user's own messages; in a group, the sender's name. */
private fun previewPrefix(m: Message, isGroup: Boolean): String = when {
    m.from == FROM_ME -> "You: "
    isGroup -> "${m.from}: "
    else -> ""
}

/** The text, or for a media message without a caption, what kind of media it is. */
private fun previewBody(m: Message): String {
    if (m.body.isNotEmpty()) return m.body
    return when (m.media?.kind) {
        "image" -> "Photo"
        "video" -> "Video"
        "voice" -> "Voice message"
        "file" -> m.media?.name ?: "File"
        else -> ""
    }
}

/** Today's messages show the time of day; older ones "Yesterday" or the date. */
private fun rowTimeLabel(ts: Long): String =
    if (sameDay(ts, System.currentTimeMillis())) {
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ts))
    } else {
        dayLabel(ts)
    }
