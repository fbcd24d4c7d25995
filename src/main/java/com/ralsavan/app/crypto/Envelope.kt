/*
 * Serialized pair of standard-base64 GCM ciphertext-with-tag and its nonce.
 */
package com.ralsavan.app.crypto

import kotlinx.serialization.Serializable

@Serializable
data class Envelope(val ct: String, val nonce: String)
