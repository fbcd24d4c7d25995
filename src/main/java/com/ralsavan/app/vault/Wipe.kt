package com.ralsavan.app.vault

/** Overwrites key material with zeros once it is no longer needed. */
internal fun ByteArray.wipe() = fill(0)
