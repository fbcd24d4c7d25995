package com.ralsavan.app.chat

import com.ralsavan.app.vault.Conversation

/** Result of a chat lookup: either a found [Conversation] or [NotFound]. */
sealed interface ChatResult {
    /** Carries the resulting [Conversation]. */
    data class Ok(val conv: Conversation) : ChatResult

    /** No conversation was produced. */
    object NotFound : ChatResult
}
