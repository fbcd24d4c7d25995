package com.ralsavan.app.ui.screens

import com.ralsavan.app.notify.WocNotifier

/**
 * Disposing the effect clears the active peer in WocNotifier.
 */
class ThreadScreenDisposable : androidx.compose.runtime.DisposableEffectResult { override fun dispose() { WocNotifier.setActivePeer(null) } }
