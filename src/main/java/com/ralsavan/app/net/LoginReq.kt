/*
 * Holds a username and password, serializable through kotlinx.serialization.
 */
package com.ralsavan.app.net

import kotlinx.serialization.Serializable

@Serializable
internal data class LoginReq(val username: String, val password: String)
