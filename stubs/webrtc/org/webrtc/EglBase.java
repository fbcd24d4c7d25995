// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** Shared rendering context. Nothing is drawn on a JVM host, so it only hands out a context. */
public interface EglBase {
    /** Opaque handle passed to renderers, encoders and texture helpers. */
    interface Context {
    }

    Context getEglBaseContext();

    static EglBase create() {
        Context context = new Context() {
        };
        return () -> context;
    }
}
