/*
 * Scrolls the list to its last message, reading the message count from the current UI state at the
 * moment of the call.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class ScrollToLatestAction(
    private val listState: LazyListState,
    private val headerCount: Int,
    private val currentUiState: State<ThreadUiState>
) {
    suspend fun invoke(scope: CoroutineScope) {
        // Any failure while scrolling is swallowed.
        runCatching {
            // The target index skips the header items. For example, 1 header and 5 messages gives
            // index 5.
            listState.scrollToItem(headerCount + currentUiState.value.messages.size - 1)
        }
    }
}
