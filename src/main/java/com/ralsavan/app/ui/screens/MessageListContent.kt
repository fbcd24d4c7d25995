package com.ralsavan.app.ui.screens

import kotlin.Unit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fills a LazyListScope with an optional encryption notice, then one item per message with date
 * pills and spacing.
 */
internal class MessageListContent(
    private val state: com.ralsavan.app.ui.screens.ThreadUiState,
    private val messages: List<com.ralsavan.app.vault.Message>,
    private val groups: List<com.ralsavan.app.ui.screens.BubbleGroup>,
    private val bubbleMax: androidx.compose.ui.unit.Dp,
    private val voicePlayer: com.ralsavan.app.ui.media.VoicePlayer,
    private val nowFlow: kotlinx.coroutines.flow.StateFlow<Long>,
    private val loadMedia: suspend (com.ralsavan.app.vault.MediaRef) -> ByteArray?,
    private val onOpenMedia: Function1<com.ralsavan.app.vault.Message, Unit>,
    private val onConsume: Function1<com.ralsavan.app.vault.Message, Unit>,
    private val onLongPress: Function1<com.ralsavan.app.vault.Message, Unit>
) : Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyListScope) {
        if (state.encrypted) {
            // This fixed key must not equal any message id, since LazyList keys must be unique.
            scope.item(key = "__e2ee_notice__") {
                CenterPill(text = "Messages are end-to-end encrypted")
            }
        }
        val _messages_size = messages.size
        // Items are keyed by message id, so ids must be unique within messages.
        val _messages_key = { index: Int -> messages[index].id }
        scope.items(
            count = _messages_size,
            key = _messages_key,
            contentType = { index -> null }
        ) { localIndex ->
            val msg = messages[localIndex]
            // The first message of a day gets a date pill above it.
            val newDay = localIndex == 0 || !sameDay(messages[localIndex - 1].ts, msg.ts)
            // If groups is shorter than messages, the bubble counts as both first and last of its
            // own group.
            val group = groups.getOrElse(localIndex) { com.ralsavan.app.ui.screens.BubbleGroup(true, true) }
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                if (newDay) {
                    // There is no gap above the very first date pill, and later day breaks get
                    // 8dp.
                    if (localIndex > 0) { Spacer(Modifier.height(8.dp)) }
                    CenterPill(text = com.ralsavan.app.ui.screens.dayLabel(msg.ts))
                    Spacer(Modifier.height(2.dp))
                } else if (group.firstInGroup) {
                    // 8dp separates groups, and bubbles within one group sit 2dp apart.
                    Spacer(Modifier.height(8.dp))
                } else {
                    Spacer(Modifier.height(2.dp))
                }
                MessageBubble(msg, group.lastInGroup, bubbleMax, voicePlayer, nowFlow, loadMedia, onOpenMedia, onConsume, onLongPress)
            }
        }
    }
}
