package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

/** The KDF description {@code {algo,iter}}. */
@Serializable
data class KdfJson(val algo: String, val iter: Int)
