/*
 * Stand-in for org.webrtc (io.github.webrtc-sdk:android) on a JVM host: the served AAR only
 * carries native libraries for devices, so this plain Java class takes its place with the same
 * names and signatures that the app calls.
 */
package org.webrtc;

/** Told by a capturer when it starts and stops. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
