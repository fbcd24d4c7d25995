// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

/** Creates peer connections, sources and tracks. No native side, so there is nothing to set up. */
public class PeerConnectionFactory {
    /** Process-wide options given to {@link #initialize}. */
    public static class InitializationOptions {
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        /**
         * Skips the library's check, which throws when initialize was not called first, and
         * ignores every module given to the setters.
         */
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    /**
     * Empty here; the library's initialize loads the native library.
     */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }
}
