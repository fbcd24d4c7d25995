/*
 * Suspending wrapper that returns MediaCapture.prepareFileFromUri's result for the Uri unchanged.
 */
package com.ralsavan.app.ui.media

import android.content.Context
import android.net.Uri
import com.ralsavan.app.media.MediaCapture

suspend fun preparedFileFromUri(context: Context, uri: Uri) = MediaCapture.prepareFileFromUri(context, uri)
