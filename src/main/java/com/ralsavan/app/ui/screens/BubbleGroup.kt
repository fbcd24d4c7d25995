package com.ralsavan.app.ui.screens

/** Whether a message bubble opens and/or closes a group of messages. */
data class BubbleGroup(
    val firstInGroup: Boolean,
    val lastInGroup: Boolean,
)
