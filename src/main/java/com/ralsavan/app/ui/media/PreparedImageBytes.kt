package com.ralsavan.app.ui.media

/**
 * Unlike the URI helpers this does not suspend; it delegates directly.
 */
fun preparedImageBytes(bytes: ByteArray) =
    com.ralsavan.app.media.MediaCapture.prepareImageBytes(bytes)
