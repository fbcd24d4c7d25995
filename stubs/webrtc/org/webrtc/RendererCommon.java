// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** Renderer options. */
public class RendererCommon {
    /** Renderer callbacks (first frame, resolution); the app passes none. */
    public interface RendererEvents {
    }

    /** How a frame is fitted into its view. */
    public enum ScalingType { SCALE_ASPECT_FILL }
}
