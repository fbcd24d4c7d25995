// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** What a capturer feeds its frames to; the virtual cameras feed none. */
public interface CapturerObserver {
}
