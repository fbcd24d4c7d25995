/*
 * Stand-in for org.webrtc (io.github.webrtc-sdk:android) on a JVM host: the served AAR only
 * carries native libraries for devices, so this plain Java class takes its place with the same
 * names and signatures that the app calls.
 */
package org.webrtc;

/** An audio track (local from an {@link AudioSource}, or remote from the peer's description). */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
