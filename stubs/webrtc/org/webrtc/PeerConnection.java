// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose native libraries cannot load on a JVM.
package org.webrtc;

import java.util.List;

/**
 * One peer connection. Offers and answers are plain SDP texts with one media section per local
 * track; applying the peer's description reports its tracks; setting the local description reports
 * one relay candidate per TURN url; once both descriptions and a remote candidate are in, the
 * connection reports CONNECTED. Callbacks run at once, on the caller's thread.
 */
public class PeerConnection {
    public enum IceTransportsType { RELAY }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum PeerConnectionState { CONNECTED, FAILED }

    /** Named by {@link Observer}; the stand-in reports no signaling states. */
    public enum SignalingState { }

    /** Named by {@link Observer}; the stand-in reports no ICE connection states. */
    public enum IceConnectionState { }

    /** Named by {@link Observer}; the stand-in reports no gathering states. */
    public enum IceGatheringState { }

    /** One TURN server. No relay is allocated, so its credentials go unused. */
    public static class IceServer {
        final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    /** The app always asks for relay-only, bundled, continually gathered ICE; only the servers are read. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onConnectionChange(PeerConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onTrack(RtpTransceiver transceiver);
    }

    private final RTCConfiguration config;
    private final Observer observer;
    /** One m= section per local track, each naming its stream and track in an a=msid line. */
    private final StringBuilder media = new StringBuilder();
    private boolean localSet = false;
    private boolean remoteSet = false;
    private boolean remoteCandidate = false;
    private boolean connected = false;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        String kind = track instanceof VideoTrack ? "video" : "audio";
        media.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 0\r\n")
            .append("a=msid:").append(streamIds.get(0)).append(' ').append(track.id()).append("\r\n");
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, localSdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, localSdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localSet = true;
        sdpObserver.onSetSuccess();
        int foundation = 1;
        for (IceServer server : config.iceServers) {
            for (String url : server.urls) {
                if (!url.startsWith("turn")) continue;
                observer.onIceCandidate(new IceCandidate("0", 0, relayCandidate(foundation++, url)));
            }
        }
        connectWhenReady();
    }

    /** Reports each track the peer's description names, as a video or audio track by its m= line. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteSet = true;
        String kind = "audio";
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) kind = line.substring(2, line.indexOf(' '));
            if (!line.startsWith("a=msid:")) continue;
            String id = line.substring(line.indexOf(' ') + 1);
            RtpReceiver receiver = new RtpReceiver(kind.equals("video") ? new VideoTrack(id) : new AudioTrack(id));
            observer.onAddTrack(receiver, new MediaStream[0]);
            observer.onTrack(new RtpTransceiver(receiver));
        }
        sdpObserver.onSetSuccess();
        connectWhenReady();
    }

    public void addIceCandidate(IceCandidate candidate) {
        remoteCandidate = true;
        connectWhenReady();
    }

    /** Nothing runs in the background, so there is nothing to stop or free. */
    public void close() {
    }

    public void dispose() {
    }

    private String localSdp() {
        return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + media;
    }

    /** "turn:host:port?transport=udp" gives "candidate:n 1 udp 0 host port typ relay". */
    private static String relayCandidate(int foundation, String url) {
        String[] hostPort = url.substring(url.indexOf(':') + 1).split("\\?")[0].split(":");
        String port = hostPort.length > 1 ? hostPort[1] : "3478";
        return "candidate:" + foundation + " 1 udp 0 " + hostPort[0] + " " + port + " typ relay";
    }

    private void connectWhenReady() {
        if (connected || !localSet || !remoteSet || !remoteCandidate) return;
        connected = true;
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }
}
