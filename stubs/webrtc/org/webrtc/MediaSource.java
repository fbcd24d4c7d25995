// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** Base of audio and video sources; they hold nothing to free. */
public class MediaSource {
    public void dispose() {
    }
}
