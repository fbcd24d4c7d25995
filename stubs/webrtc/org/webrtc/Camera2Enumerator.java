/*
 * Stand-in for org.webrtc (io.github.webrtc-sdk:android) on a JVM host: the served AAR only
 * carries native libraries for devices, so this plain Java class takes its place with the same
 * names and signatures that the app calls.
 */
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

/**
 * Lists the cameras. A JVM host has no camera hardware, so the stand-in offers two virtual
 * devices, "0" facing back and "1" facing front, whose capturers produce no frames.
 */
public class Camera2Enumerator {
    static final String BACK = "0";
    static final String FRONT = "1";
    private static final String[] DEVICES = {BACK, FRONT};

    private final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    public String[] getDeviceNames() {
        return DEVICES.clone();
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!Arrays.asList(DEVICES).contains(deviceName)) {
            throw new IllegalArgumentException("Unknown camera: " + deviceName);
        }
        return new VirtualCapturer(this, deviceName, eventsHandler);
    }

    /** Capturer of a virtual camera: it tracks its camera and capture state and tells its observers. */
    private static final class VirtualCapturer implements CameraVideoCapturer {
        private final Camera2Enumerator enumerator;
        private final CameraEventsHandler eventsHandler;
        private String cameraName;
        private CapturerObserver observer;
        private boolean capturing = false;
        private boolean disposed = false;

        VirtualCapturer(Camera2Enumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
            this.enumerator = enumerator;
            this.cameraName = cameraName;
            this.eventsHandler = eventsHandler;
        }

        @Override
        public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                            CapturerObserver capturerObserver) {
            if (capturerObserver == null) throw new RuntimeException("capturerObserver not set.");
            if (surfaceTextureHelper == null) throw new RuntimeException("surfaceTextureHelper not set.");
            this.observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (disposed) throw new IllegalStateException("capturer is disposed");
            if (observer == null) throw new IllegalStateException("capturer is not initialized");
            if (capturing) return;
            if (eventsHandler != null) eventsHandler.onCameraOpening(cameraName);
            capturing = true;
            observer.onCapturerStarted(true);
        }

        @Override
        public synchronized void stopCapture() {
            if (!capturing) return;
            capturing = false;
            observer.onCapturerStopped();
            if (eventsHandler != null) eventsHandler.onCameraClosed();
        }

        @Override
        public synchronized void switchCamera(CameraSwitchHandler switchEventsHandler) {
            String[] names = enumerator.getDeviceNames();
            if (names.length < 2) {
                if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchError("No camera to switch to.");
                return;
            }
            int next = (Arrays.asList(names).indexOf(cameraName) + 1) % names.length;
            cameraName = names[next];
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
            }
        }

        @Override
        public synchronized void dispose() {
            stopCapture();
            disposed = true;
        }
    }
}
