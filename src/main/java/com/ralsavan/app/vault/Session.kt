/*
 * Mutable session state, and the generated equals compares slotKeyRaw by array reference.
 */
package com.ralsavan.app.vault

data class Session(
    var blob: VaultBlob,
    var matched: Int,
    var slotKeyRaw: ByteArray?,
    var vault: VaultData?
)
