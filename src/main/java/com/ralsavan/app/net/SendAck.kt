/*
 * Pairs a nullable id with a nullable Long timestamp.
 */
package com.ralsavan.app.net

data class SendAck(val id: String?, val ts: Long?)
