package com.ralsavan.app.ui.media

import android.content.Context
import android.net.Uri

/**
 * Thin suspend wrapper over MediaCapture.prepareFileFromUri; adds no checks.
 */
suspend fun preparedFileFromUri(context: Context, uri: Uri) = com.ralsavan.app.media.MediaCapture.prepareFileFromUri(context, uri)
