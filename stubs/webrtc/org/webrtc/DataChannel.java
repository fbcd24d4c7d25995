// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** A data channel as reported to {@link PeerConnection.Observer}; the stand-in never opens one. */
public class DataChannel {
}
