/*
 * Suspending wrapper that forwards the Uri and the forced kind to MediaCapture.prepareFromUri
 * unchanged.
 */
package com.ralsavan.app.ui.media

import android.content.Context
import android.net.Uri
import com.ralsavan.app.media.MediaCapture

suspend fun preparedFromUri(context: Context, uri: Uri, forceKind: String) = MediaCapture.prepareFromUri(context, uri, forceKind)
