// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

/** Decoder factory; the stand-in decodes nothing. */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
