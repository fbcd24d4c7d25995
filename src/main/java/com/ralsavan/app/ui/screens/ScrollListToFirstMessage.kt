package com.ralsavan.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Returns an action that launches a scroll to the first message, just past the
 *  [headerCount] header items. */
internal fun scrollListToFirstMessage(
    scope: CoroutineScope,
    listState: LazyListState,
    headerCount: Int,
    state: State<ThreadUiState>,
): () -> Unit = {
    scope.launch {
        // The state is read when the coroutine runs, so an empty thread never scrolls.
        if (state.value.messages.isNotEmpty()) {
            // Headers fill the indices below headerCount.
            listState.animateScrollToItem(headerCount)
        }
    }
}
