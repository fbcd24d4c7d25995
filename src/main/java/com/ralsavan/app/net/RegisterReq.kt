/*
 * Carries username, password and pubkey strings, serializable through kotlinx.serialization.
 */
package com.ralsavan.app.net

import kotlinx.serialization.Serializable

@Serializable
internal data class RegisterReq(val username: String, val password: String, val pubkey: String)
