package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

/** The KDF description `{algo, iter}`. */
@Serializable
data class KdfJson(val algo: String, val iter: Int)
