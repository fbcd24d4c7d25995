// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

import android.content.Context;

/**
 * Lists the cameras. A JVM host has no camera hardware, so the stand-in offers two virtual
 * devices, "0" facing back and "1" facing front, whose capturers produce no frames.
 */
public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return new String[]{"0", "1"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new VirtualCapturer();
    }

    /** Capturer of a virtual camera: it captures nothing. */
    private static final class VirtualCapturer implements CameraVideoCapturer {
        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                               CapturerObserver capturerObserver) {
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
        }

        @Override
        public void stopCapture() {
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        }

        @Override
        public void dispose() {
        }
    }
}
