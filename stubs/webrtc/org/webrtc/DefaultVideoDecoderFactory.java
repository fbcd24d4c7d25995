/*
 * Stand-in for org.webrtc (io.github.webrtc-sdk:android) on a JVM host: the served AAR only
 * carries native libraries for devices, so this plain Java class takes its place with the same
 * names and signatures that the app calls.
 */
package org.webrtc;

/** Decoder factory; keeps the context it was built with. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final EglBase.Context sharedContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.sharedContext = eglContext;
    }
}
