package com.ralsavan.app.vault

/** Matches the conversation whose id is [convId]. */
internal class RemoveConversationFilter(private val convId: String) : (Conversation) -> Boolean {
    /**
     * Exact string match; matches nothing when no conversation has this id.
     */
    override fun invoke(c: Conversation): Boolean = c.id == convId
}
