/*
 * Stand-in for org.webrtc (io.github.webrtc-sdk:android) on a JVM host: the served AAR only
 * carries native libraries for devices, so this plain Java class takes its place with the same
 * names and signatures that the app calls.
 */
package org.webrtc;

import android.content.Context;

/** A camera that feeds a {@link VideoSource} and can flip between cameras. */
public interface CameraVideoCapturer {
    /** Told the outcome of {@link #switchCamera}. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Told when the camera opens and closes. */
    interface CameraEventsHandler {
        void onCameraOpening(String cameraName);

        void onCameraClosed();
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    void dispose();
}
