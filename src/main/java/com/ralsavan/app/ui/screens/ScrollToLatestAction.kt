package com.ralsavan.app.ui.screens

internal class ScrollToLatestAction(
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val headerCount: Int,
    private val currentUiState: androidx.compose.runtime.State<com.ralsavan.app.ui.screens.ThreadUiState>
) {
    suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Any failure while scrolling is swallowed.
        runCatching {
            // Index of the last item: headerCount 1 plus 20 messages gives 20.
            listState.scrollToItem(headerCount + currentUiState.value.messages.size - 1)
        }
    }
}
