package com.ralsavan.app.ui.screens

/**
 * Display-ready conversation entry; ordering uses sortTs, not timeLabel.
 */
data class ChatRow(
    val id: String,
    val title: String,
    val avatarColor: String,
    val unread: Int,
    val muted: Boolean,
    val prefix: String,
    val body: String,
    val hasMessage: Boolean,
    val timeLabel: String,
    /** Sort key; the chat list is ordered by it, newest first. */
    val sortTs: Long,
)
