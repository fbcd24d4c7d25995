// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** Constraints for sources and offers/answers; the app passes none. */
public class MediaConstraints {
}
