/*
 * Pairs a to string with an ordered list of ids for serialization.
 */
package com.ralsavan.app.net

import kotlinx.serialization.Serializable

@Serializable
internal data class ReadReq(val to: String, val ids: List<String>)
