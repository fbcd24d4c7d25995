/*
 * Holds server URLs plus the username and credential they share.
 */
package com.ralsavan.app.calls

data class TurnServer(val urls: List<String>, val username: String, val credential: String)
