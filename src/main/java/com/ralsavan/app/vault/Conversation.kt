/*
 * Holds one conversation's metadata and messages as a kotlinx-serializable record whose message
 * list can be appended in place.
 */
package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding: messages then starts empty and peer and ttl
 * stay null; copy() shares the same messages list.
 */
@Serializable
data class Conversation(
    val id: String,
    val title: String,
    val isGroup: Boolean,
    val participants: List<String>,
    val avatarColor: String,
    val muted: Boolean,
    val unread: Int,
    val messages: MutableList<Message> = mutableListOf(),
    val peer: String? = null,
    val ttl: Long? = null,
)
