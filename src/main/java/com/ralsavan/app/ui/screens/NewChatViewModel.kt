/*
 * Looks up a recipient by username and starts a chat with them. onQueryChange normalises the
 * input, and submit moves phase to Loading. resolve gathers the session, identity and server token
 * before asking sync to start the chat. Every failure, including being signed out, shows up as
 * NotFound.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralsavan.app.chat.ChatResult
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.session.SessionHolder
import kotlinx.coroutines.launch

/** Owns the new-chat recipient lookup. */
class NewChatViewModel : ViewModel() {
    var query by mutableStateOf("")
        private set
    var phase by mutableStateOf(NewChatPhase.Idle)
        private set

    /** Returns NotFound when signed out or when the identity or server token is missing. */
    private suspend fun resolve(username: String): ChatResult {
        val session = SessionHolder.session ?: return ChatResult.NotFound
        // The identity is fetched only as a presence check; its value is not passed on.
        val identity = ServiceLocator.vault.getIdentity(session) ?: return ChatResult.NotFound
        val token = ServiceLocator.vault.getServerToken(session)
        // An empty token counts as missing, the same as null.
        if (token.isNullOrEmpty()) return ChatResult.NotFound
        return ServiceLocator.sync.startChat(session, token, username)
    }

    fun onQueryChange(next: String) {
        query = normalizeUsernameQuery(next)
        // Editing after a failed lookup drops NotFound back to Idle; a running lookup keeps
        // Loading.
        if (phase == NewChatPhase.NotFound) phase = NewChatPhase.Idle
    }

    fun submit(onStarted: (String) -> Unit) {
        // Ignores repeat submits while a lookup is running.
        if (phase == NewChatPhase.Loading) return
        val entered = query.trim()
        if (entered.isEmpty()) return
        phase = NewChatPhase.Loading
        viewModelScope.launch {
            when (val result = resolve(entered)) {
                is ChatResult.Ok -> {
                    // Phase goes back to Idle before onStarted, so it is not left in Loading after
                    // navigation.
                    phase = NewChatPhase.Idle
                    onStarted(result.conv.id)
                }
                ChatResult.NotFound -> phase = NewChatPhase.NotFound
            }
        }
    }
}
