/*
 * Stand-in for org.webrtc (io.github.webrtc-sdk:android) on a JVM host: the served AAR only
 * carries native libraries for devices, so this plain Java class takes its place with the same
 * names and signatures that the app calls.
 */
package org.webrtc;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One peer connection. Offers and answers are plain SDP texts with one media section per local
 * track; applying the peer's description reports its tracks; after the local description is set,
 * ICE candidates are built from the configured ICE/TURN urls (filtered by the transport policy) and
 * reported; once both descriptions and a remote candidate are in, the connection reports
 * CONNECTED. Observer callbacks run in order on this connection's own signaling thread.
 */
public class PeerConnection {
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /** One STUN/TURN server: its urls share the username and password. */
    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.unmodifiableList(urls), username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    /** A local track and the stream it was added under. */
    private static final class LocalTrack {
        final MediaStreamTrack track;
        final String streamId;

        LocalTrack(MediaStreamTrack track, String streamId) {
            this.track = track;
            this.streamId = streamId;
        }
    }

    /** One m= section read back from an SDP text. */
    private static final class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        String streamId;
        String trackId;

        Section(String kind) {
            this.kind = kind;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });

    private final List<LocalTrack> localTracks = new ArrayList<>();
    private final Set<String> remoteTrackIds = new HashSet<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String iceUfrag = token(4);
    private final String icePwd = token(22);
    private final long sessionId = Math.abs(RANDOM.nextLong() >> 2);
    private int sessionVersion = 1;

    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private boolean gatheringStarted = false;
    private boolean connected = false;
    private boolean closed = false;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) throw new IllegalStateException("PeerConnection is closed.");
        if (track == null) throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        String streamId = (streamIds == null || streamIds.isEmpty()) ? "-" : streamIds.get(0);
        localTracks.add(new LocalTrack(track, streamId));
        post(observer::onRenegotiationNeeded);
        return new RtpSender(track);
    }

    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            fail(sdpObserver, true, "PeerConnection is closed.");
            return;
        }
        List<String> kinds = new ArrayList<>();
        for (LocalTrack t : localTracks) kinds.add(t.track.kind());
        String sdp = buildSdp(kinds, null, "actpass");
        SessionDescription desc = new SessionDescription(SessionDescription.Type.OFFER, sdp);
        post(() -> sdpObserver.onCreateSuccess(desc));
    }

    public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            fail(sdpObserver, true, "PeerConnection is closed.");
            return;
        }
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER || remoteDescription == null) {
            fail(sdpObserver, true, "CreateAnswer called when PeerConnection is in a wrong state.");
            return;
        }
        // The answer mirrors the offer's media sections, in order and with the same mids.
        List<Section> offered = parse(remoteDescription.description);
        List<String> kinds = new ArrayList<>();
        List<String> mids = new ArrayList<>();
        for (Section s : offered) {
            kinds.add(s.kind);
            mids.add(s.mid);
        }
        String sdp = buildSdp(kinds, mids, "active");
        SessionDescription desc = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
        post(() -> sdpObserver.onCreateSuccess(desc));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) {
            fail(sdpObserver, false, "PeerConnection is closed.");
            return;
        }
        SignalingState next = nextState(sdp.type, true);
        if (next == null) {
            fail(sdpObserver, false, "Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
                + signalingState);
            return;
        }
        localDescription = sdp;
        changeSignaling(next);
        post(sdpObserver::onSetSuccess);
        startGathering();
        checkConnected();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) {
            fail(sdpObserver, false, "PeerConnection is closed.");
            return;
        }
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            fail(sdpObserver, false, "Failed to parse SessionDescription.");
            return;
        }
        SignalingState next = nextState(sdp.type, false);
        if (next == null) {
            fail(sdpObserver, false, "Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: "
                + signalingState);
            return;
        }
        remoteDescription = sdp;
        changeSignaling(next);
        // The peer's sending tracks are reported before the set succeeds, as in the real library.
        for (Section s : parse(sdp.description)) {
            if (s.trackId == null || remoteTrackIds.contains(s.trackId)) continue;
            if (!s.direction.equals("sendrecv") && !s.direction.equals("sendonly")) continue;
            remoteTrackIds.add(s.trackId);
            reportRemoteTrack(s);
        }
        post(sdpObserver::onSetSuccess);
        checkConnected();
    }

    /** Accepted only after a remote description is set; returns false otherwise. */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null || candidate == null) return false;
        if (candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return false;
        remoteCandidates.add(candidate);
        checkConnected();
        return true;
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        signalingState = SignalingState.CLOSED;
        post(() -> observer.onSignalingChange(SignalingState.CLOSED));
        post(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
        post(() -> observer.onConnectionChange(PeerConnectionState.CLOSED));
        // Callbacks already queued still run; nothing is queued after this.
        signalingThread.shutdown();
    }

    public void dispose() {
        close();
    }

    // ---- internals ------------------------------------------------------------------------------

    /** Offer/answer state machine; null when [type] is not allowed in the current state. */
    private SignalingState nextState(SessionDescription.Type type, boolean local) {
        switch (type) {
            case OFFER:
                if (signalingState == SignalingState.STABLE
                    || signalingState == (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER)) {
                    return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
                }
                return null;
            case ANSWER:
                return signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)
                    ? SignalingState.STABLE : null;
            default:
                return null;
        }
    }

    private void changeSignaling(SignalingState next) {
        if (next == signalingState) return;
        signalingState = next;
        post(() -> observer.onSignalingChange(next));
    }

    private void reportRemoteTrack(Section s) {
        MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(s.kind)
            ? new VideoTrack(s.trackId) : new AudioTrack(s.trackId);
        MediaStream stream = new MediaStream(s.streamId);
        if (track instanceof VideoTrack) stream.videoTracks.add((VideoTrack) track);
        else stream.audioTracks.add((AudioTrack) track);
        RtpReceiver receiver = new RtpReceiver(track);
        RtpTransceiver transceiver = new RtpTransceiver(receiver);
        post(() -> observer.onAddTrack(receiver, new MediaStream[]{stream}));
        post(() -> observer.onTrack(transceiver));
    }

    /** Reports one candidate per configured url that the transport policy allows, once. */
    private void startGathering() {
        if (gatheringStarted) return;
        List<Section> sections = parse(localDescription.description);
        if (sections.isEmpty()) return;
        gatheringStarted = true;
        // With BUNDLE every candidate belongs to the first media section.
        String mid = sections.get(0).mid;
        List<String> lines = gatherCandidateLines();
        post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        for (String line : lines) {
            IceCandidate c = new IceCandidate(mid, 0, line);
            post(() -> observer.onIceCandidate(c));
        }
        // Under continual gathering the real library never reports COMPLETE.
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
        }
    }

    private List<String> gatherCandidateLines() {
        IceTransportsType policy = config.iceTransportsType == null ? IceTransportsType.ALL : config.iceTransportsType;
        List<String> lines = new ArrayList<>();
        if (policy == IceTransportsType.NONE) return lines;
        if (policy == IceTransportsType.ALL) {
            lines.add(candidateLine(lines.size(), "udp", InetAddress.getLoopbackAddress().getHostAddress(),
                randomPort(), "host"));
        }
        List<IceServer> servers = config.iceServers == null ? Collections.emptyList() : config.iceServers;
        for (IceServer server : servers) {
            for (String url : server.urls) {
                String[] parsed = parseIceUrl(url);
                if (parsed == null) continue;
                String type = parsed[0];
                if (policy == IceTransportsType.RELAY && !type.equals("relay")) continue;
                lines.add(candidateLine(lines.size(), parsed[3], parsed[1], Integer.parseInt(parsed[2]), type));
            }
        }
        return lines;
    }

    /** Splits a stun:/stuns:/turn:/turns: url into {candidate type, host, port, transport}; null otherwise. */
    private static String[] parseIceUrl(String url) {
        int colon = url.indexOf(':');
        if (colon < 0) return null;
        String scheme = url.substring(0, colon).toLowerCase(Locale.US);
        boolean secure = scheme.endsWith("s");
        String type;
        if (scheme.equals("turn") || scheme.equals("turns")) type = "relay";
        else if (scheme.equals("stun") || scheme.equals("stuns")) type = "srflx";
        else return null;
        String rest = url.substring(colon + 1);
        String transport = secure ? "tcp" : "udp";
        int q = rest.indexOf('?');
        if (q >= 0) {
            for (String param : rest.substring(q + 1).split("&")) {
                if (param.startsWith("transport=")) transport = param.substring("transport=".length()).toLowerCase(Locale.US);
            }
            rest = rest.substring(0, q);
        }
        String host = rest;
        int port = secure ? 5349 : 3478;
        int portSep = rest.startsWith("[") ? rest.indexOf("]:") + 1 : rest.lastIndexOf(':');
        if (portSep > 0) {
            try {
                port = Integer.parseInt(rest.substring(portSep + 1));
                host = rest.substring(0, portSep);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        if (host.isEmpty()) return null;
        return new String[]{type, host, String.valueOf(port), transport};
    }

    private String candidateLine(int foundation, String protocol, String host, int port, String type) {
        // RFC 8445 priority: type preference, local preference, component 1.
        int typePref = type.equals("host") ? 126 : type.equals("srflx") ? 100 : 0;
        long priority = ((long) typePref << 24) | (65535L << 8) | 255L;
        StringBuilder sb = new StringBuilder("candidate:").append(foundation + 1).append(" 1 ").append(protocol)
            .append(' ').append(priority).append(' ').append(host).append(' ').append(port).append(" typ ").append(type);
        if (!type.equals("host")) sb.append(" raddr 0.0.0.0 rport 0");
        sb.append(" generation 0 ufrag ").append(iceUfrag);
        return sb.toString();
    }

    private void checkConnected() {
        if (connected || closed) return;
        if (localDescription == null || remoteDescription == null || remoteCandidates.isEmpty()) return;
        connected = true;
        post(() -> observer.onIceConnectionChange(IceConnectionState.CHECKING));
        post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTING));
        post(() -> observer.onIceConnectionReceivingChange(true));
        post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
        post(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
    }

    /**
     * One m= section per entry of [kinds]; each takes the next unused local track of its kind
     * (sendrecv with its msid), else it only receives. [mids] null numbers the sections from 0.
     */
    private String buildSdp(List<String> kinds, List<String> mids, String setup) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
        sb.append("s=-\r\n");
        sb.append("t=0 0\r\n");
        List<String> sectionMids = new ArrayList<>();
        for (int i = 0; i < kinds.size(); i++) {
            String mid = mids == null ? String.valueOf(i) : mids.get(i);
            sectionMids.add(mid == null ? String.valueOf(i) : mid);
        }
        if (!sectionMids.isEmpty()) sb.append("a=group:BUNDLE ").append(String.join(" ", sectionMids)).append("\r\n");
        Set<LocalTrack> used = new HashSet<>();
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            LocalTrack match = null;
            for (LocalTrack t : localTracks) {
                if (!used.contains(t) && t.track.kind().equals(kind)) {
                    match = t;
                    break;
                }
            }
            if (match != null) used.add(match);
            boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind);
            sb.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(video ? "96" : "111").append("\r\n");
            sb.append("c=IN IP4 0.0.0.0\r\n");
            sb.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
            sb.append("a=ice-pwd:").append(icePwd).append("\r\n");
            sb.append("a=ice-options:trickle\r\n");
            sb.append("a=setup:").append(setup).append("\r\n");
            sb.append("a=mid:").append(sectionMids.get(i)).append("\r\n");
            sb.append(match != null ? "a=sendrecv\r\n" : "a=recvonly\r\n");
            if (match != null) {
                sb.append("a=msid:").append(match.streamId).append(' ').append(match.track.id()).append("\r\n");
            }
            sb.append("a=rtcp-mux\r\n");
            sb.append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
        }
        return sb.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                int sp = line.indexOf(' ');
                current = new Section(line.substring(2, sp < 0 ? line.length() : sp));
                current.mid = String.valueOf(sections.size());
                sections.add(current);
            } else if (current != null) {
                if (line.startsWith("a=mid:")) {
                    current.mid = line.substring("a=mid:".length());
                } else if (line.startsWith("a=msid:")) {
                    String[] parts = line.substring("a=msid:".length()).split(" ");
                    current.streamId = parts[0];
                    if (parts.length > 1) current.trackId = parts[1];
                } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive")) {
                    current.direction = line.substring(2);
                }
            }
        }
        return sections;
    }

    /** Queues an observer callback on the signaling thread; after close it runs on the caller's thread. */
    private void post(Runnable r) {
        try {
            signalingThread.execute(r);
        } catch (RejectedExecutionException e) {
            r.run();
        }
    }

    private void fail(SdpObserver sdpObserver, boolean create, String error) {
        post(() -> {
            if (create) sdpObserver.onCreateFailure(error);
            else sdpObserver.onSetFailure(error);
        });
    }

    private static int randomPort() {
        return 49152 + RANDOM.nextInt(16384);
    }

    private static String token(int len) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }
}
