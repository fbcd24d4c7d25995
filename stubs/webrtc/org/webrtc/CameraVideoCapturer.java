// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

import android.content.Context;

/** A camera that feeds a {@link VideoSource} and can flip between cameras. */
public interface CameraVideoCapturer {
    /** Told the outcome of {@link #switchCamera}; the app passes none. */
    interface CameraSwitchHandler {
    }

    /** Told when the camera opens and closes; the app passes none. */
    interface CameraEventsHandler {
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void dispose();
}
