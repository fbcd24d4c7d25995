package com.ralsavan.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.ralsavan.app.session.SessionHolder
import com.ralsavan.app.ui.nav.WocNav
import com.ralsavan.app.ui.theme.WocTheme

/**
 * ON_STOP also fires when the activity is recreated for a configuration change, so a rotation
 * locks the session too.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots / screen recording and keep recents thumbnails blank.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        // Whenever the app leaves the foreground, forget the in-memory session: the bridge
        // forwards every lifecycle event to handleLifecycleEvent.
        lifecycle.addObserver(LifecycleBridge())

        // Content is set only after the secure flag and the lock observer are in place, so no
        // frame is drawn unprotected.
        setContent {
            WocTheme { WocNav() }
        }
    }

    companion object {
        /** Receives every lifecycle event of the activity through [LifecycleBridge]. */
        @JvmStatic
        fun handleLifecycleEvent(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_STOP) {
                SessionHolder.lock()
            }
        }
    }
}
