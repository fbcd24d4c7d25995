// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** A remote stream as named in {@link PeerConnection.Observer}; the app reads nothing from it. */
public class MediaStream {
}
