/*
 * Connects a MediaPlayer to a surface while that surface exists and detaches it on destruction,
 * ignoring any player errors.
 */
package com.ralsavan.app.ui.media

import android.media.MediaPlayer
import android.view.SurfaceHolder

internal fun playerSurfaceCallback(player: MediaPlayer): SurfaceHolder.Callback =
    object : SurfaceHolder.Callback {
        override fun surfaceCreated(h: SurfaceHolder) {
            runCatching { player.setDisplay(h) }
        }

        // Size and format changes need no action.
        override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}

        override fun surfaceDestroyed(h: SurfaceHolder) {
            runCatching { player.setDisplay(null) }
        }
    }
