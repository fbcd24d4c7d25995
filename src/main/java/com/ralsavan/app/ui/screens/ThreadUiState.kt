package com.ralsavan.app.ui.screens

import com.ralsavan.app.vault.Message

/**
 * The presented thread state.
 */
data class ThreadUiState(
    val title: String = "",
    val peer: String? = null,
    val avatarColor: String = "",
    val messages: List<Message> = emptyList(),
    val canSend: Boolean = false,
    val encrypted: Boolean = false,
    val ttl: Long? = null,
    val loading: Boolean = true,
)
