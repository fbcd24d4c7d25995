/*
 * Stand-in for org.webrtc (io.github.webrtc-sdk:android) on a JVM host: the served AAR only
 * carries native libraries for devices, so this plain Java class takes its place with the same
 * names and signatures that the app calls.
 */
package org.webrtc;

/** Renderer options. */
public class RendererCommon {
    /** Renderer callbacks (first frame, resolution); no frames are rendered on a JVM host. */
    public interface RendererEvents {
    }

    /** How a frame is fitted into its view. */
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
