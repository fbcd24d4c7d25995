/*
 * Non-suspending wrapper that returns MediaCapture.prepareImageBytes' result for raw image bytes.
 */
package com.ralsavan.app.ui.media

import com.ralsavan.app.media.MediaCapture

fun preparedImageBytes(bytes: ByteArray) =
    MediaCapture.prepareImageBytes(bytes)
