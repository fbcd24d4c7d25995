/*
 * Serializable settings with a single onOpen string, encoded under that property name.
 */
package com.ralsavan.app.vault

import kotlinx.serialization.Serializable

@Serializable data class Settings(val onOpen: String)
