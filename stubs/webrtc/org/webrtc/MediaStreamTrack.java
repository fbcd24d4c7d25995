// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** One audio or video track; its id names it in the SDP. No media flows, so enabling does nothing. */
public class MediaStreamTrack {
    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public void setEnabled(boolean enable) {
    }

    public void dispose() {
    }
}
