// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** A video track; views can be attached to it, but no frames flow on a JVM host. */
public class VideoTrack extends MediaStreamTrack {
    VideoTrack(String id) {
        super(id);
    }

    public void addSink(SurfaceViewRenderer sink) {
    }

    public void removeSink(SurfaceViewRenderer sink) {
    }
}
