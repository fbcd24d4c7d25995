/*
 * Marks the hosting dialog window secure when the view sits inside a dialog. Any other parent
 * leaves the window untouched.
 */
package com.ralsavan.app.ui.media

import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.window.DialogWindowProvider

internal fun fullscreenMediaViewerEffect(
    view: View,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Blocks screenshots and screen recording of the dialog window
    (view.parent as? DialogWindowProvider)
        ?.window
        ?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
    // Disposal does nothing, so the secure flag is not cleared.
    return scope.onDispose { }
}
