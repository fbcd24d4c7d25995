// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** An audio track (local from an {@link AudioSource}, or remote from the peer's description). */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
