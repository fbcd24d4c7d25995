/*
 * Effect result that clears the notifier's active peer by passing null when the effect is
 * disposed.
 */
package com.ralsavan.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.ralsavan.app.notify.WocNotifier

class ThreadScreenDisposable : DisposableEffectResult { override fun dispose() { WocNotifier.setActivePeer(null) } }
