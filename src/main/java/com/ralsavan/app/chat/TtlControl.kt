package com.ralsavan.app.chat

import kotlinx.serialization.Serializable

/** A control message of kind "ttl" carrying a TTL value. */
@Serializable
data class TtlControl(val kind: String = "ttl", val ttl: Long)
