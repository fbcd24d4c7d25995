/*
 * Pairs a username with a Long createdAt value, serializable through kotlinx.serialization.
 */
package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

@Serializable
data class Profile(val username: String, val createdAt: Long)
