package com.ralsavan.app

import android.app.Application
import com.ralsavan.app.di.ServiceLocator
import com.ralsavan.app.media.MediaHygiene

/** Process entry point: wires up services and starts media cleanup. */
class WocApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs before any activity is created, so services are ready before
        // the first screen.
        ServiceLocator.init(this)
        // Clean up stored media in the background.
        MediaHygiene.sweepAsync(this)
    }
}
