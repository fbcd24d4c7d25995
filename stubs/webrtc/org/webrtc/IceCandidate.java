// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** One ICE candidate line with the media section it belongs to. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
