/*
 * Thin wrappers over java.util.Base64: standard padded encoding and decoding, plus URL-safe
 * encoding that leaves out the '=' padding.
 */
package com.ralsavan.app.crypto

import java.util.Base64

object B64 {
    private val STD_ENC: Base64.Encoder = Base64.getEncoder()
    private val STD_DEC: Base64.Decoder = Base64.getDecoder()
    /**
     * Output has no padding. The URL decoder accepts input with or without padding.
     */
    private val URL_ENC: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
    private val URL_DEC: Base64.Decoder = Base64.getUrlDecoder()

    fun enc(b: ByteArray): String = STD_ENC.encodeToString(b)

    fun dec(s: String): ByteArray = STD_DEC.decode(s)

    fun encUrl(b: ByteArray): String = URL_ENC.encodeToString(b)

    fun decUrl(s: String): ByteArray = URL_DEC.decode(s)
}
