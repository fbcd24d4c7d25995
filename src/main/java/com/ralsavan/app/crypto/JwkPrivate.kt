/*
 * Serializable JWK private key fields, defaulting to an EC key on curve P-256.
 */
package com.ralsavan.app.crypto

import kotlinx.serialization.Serializable

@Serializable
data class JwkPrivate(
    val kty: String = "EC",
    val crv: String = "P-256",
    val x: String,
    val y: String,
    val d: String
)
