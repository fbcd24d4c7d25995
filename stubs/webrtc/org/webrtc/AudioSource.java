// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** Microphone source for an {@link AudioTrack}. */
public class AudioSource extends MediaSource {
}
