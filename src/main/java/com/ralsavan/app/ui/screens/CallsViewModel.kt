/*
 * Exposes the session vault's call log as rows sorted newest first by startedAt, recomputed only
 * when refresh runs, including once at creation.
 */
package com.ralsavan.app.ui.screens

import androidx.lifecycle.ViewModel
import com.ralsavan.app.session.SessionHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CallsViewModel : ViewModel() {

    private val _rows = MutableStateFlow<List<CallLogRow>>(emptyList())
    val rows: StateFlow<List<CallLogRow>> = _rows.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        val vault = SessionHolder.session?.vault
        // With no session or no vault, the list becomes empty instead of keeping stale rows.
        _rows.value = vault?.calls
            ?.sortedByDescending { it.startedAt }
            ?.map { it.toRow() }
            .orEmpty()
    }
}
