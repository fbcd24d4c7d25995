/*
 * Turns the session vault's conversations into chat rows sorted newest first by sortTs and
 * publishes them through a StateFlow. The list is rebuilt once at creation, again whenever the
 * connection emits a change, and after each delete attempt.
 */
package com.ralsavan.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.session.SessionHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatListViewModel : ViewModel() {

    /**
     * Used only for removal; refresh reads conversations from the session's own vault instead.
     */
    private val vault = ServiceLocator.vault

    private val _rows = MutableStateFlow<List<ChatRow>>(emptyList())
    val rows: StateFlow<List<ChatRow>> = _rows.asStateFlow()

    init {
        refresh()
        viewModelScope.launch {
            // Refresh whenever the connection reports a change.
            ServiceLocator.connection.changes.collect { refresh() }
        }
    }

    /** Removes a conversation from the vault, then refreshes the list. */
    fun deleteConversation(convId: String) {
        // Without a session, nothing is removed and the list is not refreshed.
        val session = SessionHolder.session ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // A failed removal is swallowed, so the list still refreshes afterwards.
            runCatching { vault.removeConversation(session, convId) }
            refresh()
        }
    }

    fun refresh() {
        val session = SessionHolder.session
        val conversations = session?.vault?.conversations
        if (conversations == null) {
            _rows.value = emptyList()
            return
        }
        _rows.value = conversations
            .map { it.toRow() }
            .sortedByDescending { it.sortTs }
    }
}
