package com.ralsavan.app.net

import kotlinx.serialization.Serializable

/** Request body carrying a single `blob` string. */
@Serializable
data class VaultPut(val blob: String)
