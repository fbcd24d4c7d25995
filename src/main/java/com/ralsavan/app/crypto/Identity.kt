/*
 * Serializable pairing of a private JWK with a public key string, publicB64.
 */
package com.ralsavan.app.crypto

import kotlinx.serialization.Serializable

@Serializable
data class Identity(
    val privateJwk: JwkPrivate,
    val publicB64: String
)
