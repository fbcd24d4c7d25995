package com.ralsavan.app.ui.screens

/** Picks this entry's duration. */
internal fun selectTtlAction(onPick: (Long) -> Unit, ms: Long): () -> Unit = {
    onPick(ms)
}
