/*
 * Fills a lazy list with the thread's messages, preceded by one fixed-key notice item when the
 * thread state is encrypted. Each message item is keyed by its id and placed by its position in
 * messages. That position is used to compare its timestamp with the previous message's and to look
 * up its entry in groups. Together these decide the date pill and the gap above the bubble, and
 * whether the bubble closes its group. The media loader, player, clock flow and callbacks go to
 * every bubble unchanged.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralsavan.app.ui.media.VoicePlayer
import com.ralsavan.app.vault.MediaRef
import com.ralsavan.app.vault.Message
import kotlinx.coroutines.flow.StateFlow

internal class MessageListContent(
    private val state: ThreadUiState,
    private val messages: List<Message>,
    private val groups: List<BubbleGroup>,
    private val bubbleMax: Dp,
    private val voicePlayer: VoicePlayer,
    private val nowFlow: StateFlow<Long>,
    private val loadMedia: suspend (MediaRef) -> ByteArray?,
    private val onOpenMedia: Function1<Message, Unit>,
    private val onConsume: Function1<Message, Unit>,
    private val onLongPress: Function1<Message, Unit>
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // When present, the notice is one extra item ahead of the messages, so each message sits
        // one place later in the list.
        if (state.encrypted) {
            scope.item(key = "__e2ee_notice__") {
                CenterPill(text = "Messages are end-to-end encrypted")
            }
        }
        scope.items(
            count = messages.size,
            key = { index -> messages[index].id },
        ) { localIndex ->
            val msg = messages[localIndex]
            // The first message of a day gets a date pill above it.
            val newDay = localIndex == 0 || !sameDay(messages[localIndex - 1].ts, msg.ts)
            // If groups is shorter than messages, the message is treated as a group of its own,
            // both first and last.
            val group = groups.getOrElse(localIndex) { BubbleGroup(true, true) }
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                if (newDay) {
                    // Only a day change after the first message gets the 8 dp gap above its pill.
                    if (localIndex > 0) { Spacer(Modifier.height(8.dp)) }
                    CenterPill(text = dayLabel(msg.ts))
                    Spacer(Modifier.height(2.dp))
                } else if (group.firstInGroup) {
                    Spacer(Modifier.height(8.dp))
                } else {
                    Spacer(Modifier.height(2.dp))
                }
                MessageBubble(msg, group.lastInGroup, bubbleMax, voicePlayer, nowFlow, loadMedia, onOpenMedia, onConsume, onLongPress)
            }
        }
    }
}
