/*
 * Holds salt, nonce and ciphertext, and the generated equals and hashCode compare these arrays by
 * reference, not by content.
 */
package com.ralsavan.app.vault

data class SlotBytes(val salt: ByteArray, val nonce: ByteArray, val ct: ByteArray)
