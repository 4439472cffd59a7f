// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load. A connection keeps the offer/answer states of JSEP, writes SDP for its
// transceivers (audio: opus, video: VP8 with rtx) and reads the media sections of the remote one.
// Two connections of this process find each other by the ICE username fragment in their
// descriptions; one is connected once both descriptions are set, a remote candidate arrived and
// the other end holds this end's description. Connected ends carry video frames and audio levels
// between their senders and receivers; callbacks come later on the main thread.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.webrtc.RtpTransceiver.Kind;
import org.webrtc.RtpTransceiver.RtpTransceiverDirection;

/**
 * Nothing leaves the process here, unlike the native engine: no sockets are opened, no DTLS
 * handshake or encryption takes place and no codecs are negotiated. Two connections can therefore
 * reach each other whatever their descriptions offer. The RTCConfiguration passed in, ICE servers
 * included, has no effect, and each ICE generation yields a single loopback host candidate instead
 * of the host, reflexive and relay candidates the engine gathers.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(List.of(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = urls;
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
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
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

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onTrack(RtpTransceiver transceiver) {}
    }

    /** One media section of a description. */
    private static final class Section {
        final Kind kind;
        final String mid;
        final RtpTransceiverDirection direction;

        Section(Kind kind, String mid, RtpTransceiverDirection direction) {
            this.kind = kind;
            this.mid = mid;
            this.direction = direction;
        }
    }

    private static final class ParsedSdp {
        String ufrag;
        final List<Section> sections = new ArrayList<>();
    }

    /** The connections of this process by their ICE username fragment. */
    private static final Map<String, PeerConnection> byUfrag = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();

    private final Observer observer;
    private final int id = ids.incrementAndGet();
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private int sdpVersion;
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SessionDescription stableLocal;
    private SessionDescription stableRemote;
    private String ufrag = token(8);
    private String pwd = token(24);
    private String nextUfrag;
    private String nextPwd;
    private boolean gathered;
    private volatile String remoteUfrag;
    private int remoteCandidates;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private volatile boolean closed;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
        byUfrag.put(ufrag, this);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) senders.add(t.getSender());
        return senders;
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    /** Takes a transceiver of the track's kind that never sent, or makes a new one. */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        Kind kind = Kind.of(track.kind());
        if (closed || kind == null) throw new IllegalStateException("C++ addTrack failed.");
        for (RtpTransceiver t : transceivers) {
            if (t.getSender().track() == track) throw new IllegalStateException("C++ addTrack failed.");
        }
        for (RtpTransceiver t : transceivers) {
            RtpSender sender = t.getSender();
            if (t.kind == kind && !t.isStopped() && sender.track() == null && !sender.everHadTrack) {
                sender.setTrack(track, false);
                sender.streamId = streamIds.isEmpty() ? "-" : streamIds.get(0);
                RtpTransceiverDirection d = t.getDirection();
                t.setDirection(RtpTransceiverDirection.of(true, d.receives()));
                return sender;
            }
        }
        RtpSender sender = newTransceiver(kind, RtpTransceiverDirection.SEND_RECV).getSender();
        sender.setTrack(track, false);
        sender.streamId = streamIds.isEmpty() ? "-" : streamIds.get(0);
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        for (RtpTransceiver t : transceivers) {
            if (t.getSender() != sender) continue;
            sender.setTrack(null, false);
            t.setDirection(RtpTransceiverDirection.of(false, t.getDirection().receives()));
            return true;
        }
        return false;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER)) {
            String error = "CreateOffer called in wrong state: " + signalingState;
            post(() -> sdpObserver.onCreateFailure(error));
            return;
        }
        // Only the IceRestart key is read. Other offer constraints, such as OfferToReceiveAudio
        // and OfferToReceiveVideo, are honoured by the native engine but have no effect here.
        if (constraints != null && constraints.isTrue("IceRestart")) {
            nextUfrag = token(8);
            nextPwd = token(24);
        }
        Set<String> used = new HashSet<>();
        for (RtpTransceiver t : transceivers) if (t.mid != null) used.add(t.mid);
        int next = 0;
        List<RtpTransceiver> offered = new ArrayList<>();
        List<RtpTransceiverDirection> directions = new ArrayList<>();
        for (RtpTransceiver t : transceivers) {
            if (t.isStopped()) continue;
            if (t.mid == null) {
                while (used.contains(String.valueOf(next))) next++;
                t.mid = String.valueOf(next);
                used.add(t.mid);
            }
            offered.add(t);
            directions.add(t.getDirection());
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, write(true, offered, directions));
        post(() -> sdpObserver.onCreateSuccess(offer));
    }

    /** Each section answers the offer's: sending what this end sends and the offer receives. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints argument is never read in this stub, whereas the native engine turns
        // answer constraints into answer options.
        if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
            String error = "CreateAnswer called in wrong state: " + signalingState;
            post(() -> sdpObserver.onCreateFailure(error));
            return;
        }
        List<RtpTransceiver> answered = new ArrayList<>();
        List<RtpTransceiverDirection> directions = new ArrayList<>();
        for (Section s : parse(remoteDescription.description).sections) {
            RtpTransceiver t = byMid(s.mid);
            answered.add(t);
            RtpTransceiverDirection local = t.getDirection();
            directions.add(RtpTransceiverDirection.of(local.sends() && s.direction.receives(), local.receives() && s.direction.sends()));
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, write(false, answered, directions));
        post(() -> sdpObserver.onCreateSuccess(answer));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        String failure = "Failed to set local " + description.type.canonicalForm() + " sdp: ";
        SignalingState next;
        ParsedSdp parsed = null;
        try {
            if (closed) throw new IllegalStateException("PeerConnection is closed.");
            switch (description.type) {
                case OFFER:
                    requireState(SignalingState.STABLE, SignalingState.HAVE_LOCAL_OFFER);
                    parsed = parse(description.description);
                    if (signalingState == SignalingState.STABLE) stableLocal = localDescription;
                    next = SignalingState.HAVE_LOCAL_OFFER;
                    break;
                case ANSWER:
                    requireState(SignalingState.HAVE_REMOTE_OFFER);
                    parsed = parse(description.description);
                    next = SignalingState.STABLE;
                    break;
                case ROLLBACK:
                    requireState(SignalingState.HAVE_LOCAL_OFFER);
                    next = SignalingState.STABLE;
                    break;
                default:
                    throw new IllegalStateException("Unsupported type " + description.type);
            }
        } catch (RuntimeException e) {
            String error = failure + e.getMessage();
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        if (parsed == null) {
            localDescription = stableLocal;
        } else {
            localDescription = description;
            if (!parsed.ufrag.equals(ufrag)) {
                byUfrag.remove(ufrag, this);
                ufrag = parsed.ufrag;
                pwd = nextPwd != null ? nextPwd : pwd;
                byUfrag.put(ufrag, this);
                gathered = false;
            }
            nextUfrag = null;
            nextPwd = null;
            if (description.type == SessionDescription.Type.ANSWER) {
                for (Section s : parsed.sections) {
                    RtpTransceiver t = byMid(s.mid);
                    if (t != null) t.currentDirection = s.direction;
                }
            }
        }
        setSignaling(next);
        post(sdpObserver::onSetSuccess);
        if (parsed != null && !parsed.sections.isEmpty()) gather(parsed.sections.get(0).mid);
        evaluate();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        String failure = "Failed to set remote " + description.type.canonicalForm() + " sdp: ";
        SignalingState next;
        ParsedSdp parsed = null;
        try {
            if (closed) throw new IllegalStateException("PeerConnection is closed.");
            switch (description.type) {
                case OFFER:
                    requireState(SignalingState.STABLE, SignalingState.HAVE_REMOTE_OFFER);
                    parsed = parse(description.description);
                    next = SignalingState.HAVE_REMOTE_OFFER;
                    break;
                case ANSWER:
                    requireState(SignalingState.HAVE_LOCAL_OFFER);
                    parsed = parse(description.description);
                    List<Section> offered = parse(localDescription.description).sections;
                    boolean same = offered.size() == parsed.sections.size();
                    for (int i = 0; same && i < offered.size(); i++) {
                        same = offered.get(i).mid.equals(parsed.sections.get(i).mid);
                    }
                    if (!same) {
                        throw new IllegalArgumentException(
                                "The order of m-lines in answer doesn't match order in offer. Rejecting answer.");
                    }
                    next = SignalingState.STABLE;
                    break;
                case ROLLBACK:
                    requireState(SignalingState.HAVE_REMOTE_OFFER);
                    next = SignalingState.STABLE;
                    break;
                default:
                    throw new IllegalStateException("Unsupported type " + description.type);
            }
        } catch (RuntimeException e) {
            String error = failure + e.getMessage();
            post(() -> sdpObserver.onSetFailure(error));
            return;
        }
        List<RtpTransceiver> started = new ArrayList<>();
        if (parsed == null) {
            remoteDescription = stableRemote;
        } else {
            if (description.type == SessionDescription.Type.OFFER) {
                if (signalingState == SignalingState.STABLE) stableRemote = remoteDescription;
                // An offer that changes the remote credentials is an ICE restart: this end answers with new ones.
                if (remoteUfrag != null && !remoteUfrag.equals(parsed.ufrag)) {
                    nextUfrag = token(8);
                    nextPwd = token(24);
                }
                for (Section s : parsed.sections) associate(s);
            }
            remoteDescription = description;
            if (!parsed.ufrag.equals(remoteUfrag)) {
                remoteUfrag = parsed.ufrag;
                remoteCandidates = 0;
            }
            for (Section s : parsed.sections) {
                RtpTransceiver t = byMid(s.mid);
                if (description.type == SessionDescription.Type.ANSWER) {
                    t.currentDirection = RtpTransceiverDirection.of(s.direction.receives(), s.direction.sends());
                }
                boolean sending = s.direction.sends();
                if (sending && !t.remoteSending) started.add(t);
                t.remoteSending = sending;
            }
        }
        setSignaling(next);
        for (RtpTransceiver t : started) notify(() -> observer.onTrack(t));
        post(sdpObserver::onSetSuccess);
        evaluate();
    }

    /** A candidate of another ICE generation than the remote description's is dropped. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remoteDescription == null || candidate == null || candidate.sdp == null
                || !candidate.sdp.startsWith("candidate:")) {
            return false;
        }
        String[] parts = candidate.sdp.split(" ");
        for (int i = 0; i + 1 < parts.length; i++) {
            if (parts[i].equals("ufrag") && !parts[i + 1].equals(remoteUfrag)) return false;
        }
        remoteCandidates++;
        evaluate();
        return true;
    }

    /** Reports levels and frame counts of what goes out and, while connected, what comes in. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // The report holds only media-source, outbound-rtp and inbound-rtp entries, each with just
        // the members set below. The native engine's report also holds transport, candidate-pair,
        // candidate, codec and certificate entries, and far more members per entry.
        long now = System.nanoTime() / 1000;
        Map<String, RTCStats> report = new LinkedHashMap<>();
        boolean connected = !closed && iceState == IceConnectionState.CONNECTED;
        for (RtpTransceiver t : transceivers) {
            if (t.isStopped() || t.mid == null) continue;
            MediaStreamTrack local = t.getSender().track();
            RtpTransceiverDirection current = t.currentDirection;
            if (local instanceof AudioTrack) {
                Map<String, Object> m = members(t);
                m.put("trackIdentifier", local.id());
                m.put("audioLevel", ((AudioTrack) local).level());
                report.put("SA" + t.mid, new RTCStats(now, "media-source", "SA" + t.mid, m));
            }
            if (connected && local != null && current != null && current.sends()) {
                Map<String, Object> m = members(t);
                RtpSender sender = t.getSender();
                if (t.kind == Kind.VIDEO) {
                    m.put("framesSent", sender.framesSent);
                    if (sender.framesSent > 0) {
                        m.put("frameWidth", (long) sender.sentWidth);
                        m.put("frameHeight", (long) sender.sentHeight);
                    }
                }
                report.put("OT" + t.mid, new RTCStats(now, "outbound-rtp", "OT" + t.mid, m));
            }
            RtpTransceiver remote = connected && current != null && current.receives() ? remoteOf(t) : null;
            if (remote != null) {
                Map<String, Object> m = members(t);
                MediaStreamTrack received = t.getReceiver().track();
                m.put("trackIdentifier", received.id());
                if (t.kind == Kind.AUDIO) {
                    MediaStreamTrack sent = remote.getSender().track();
                    m.put("audioLevel", sent instanceof AudioTrack ? ((AudioTrack) sent).level() : 0.0);
                } else {
                    VideoTrack video = (VideoTrack) received;
                    m.put("framesReceived", video.frames);
                    m.put("framesDecoded", video.frames);
                    if (video.frames > 0) {
                        m.put("frameWidth", (long) video.frameWidth);
                        m.put("frameHeight", (long) video.frameHeight);
                    }
                }
                report.put("IT" + t.mid, new RTCStats(now, "inbound-rtp", "IT" + t.mid, m));
            }
        }
        RTCStatsReport collected = new RTCStatsReport(now, report);
        post(() -> callback.onStatsDelivered(collected));
    }

    /** The other end hears of it as a lost connection; this end reports nothing more. */
    public void close() {
        if (closed) return;
        PeerConnection peer = peer();
        closed = true;
        signalingState = SignalingState.CLOSED;
        iceState = IceConnectionState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
        byUfrag.remove(ufrag, this);
        for (RtpTransceiver t : transceivers) {
            t.getSender().detach();
            t.getReceiver().track().end();
        }
        if (peer != null) peer.onPeerClosed();
    }

    public void dispose() {
        close();
        for (RtpTransceiver t : transceivers) t.getReceiver().track().dispose();
    }

    /** Where a sender's frames go: the receiving track of the same section at the other end. */
    VideoTrack remoteTrackFor(RtpSender sender) {
        if (closed || iceState != IceConnectionState.CONNECTED) return null;
        for (RtpTransceiver t : transceivers) {
            if (t.getSender() != sender) continue;
            RtpTransceiverDirection current = t.currentDirection;
            if (current == null || !current.sends()) return null;
            PeerConnection peer = peer();
            RtpTransceiver theirs = peer == null ? null : peer.byMid(t.mid);
            if (theirs == null || theirs.currentDirection == null || !theirs.currentDirection.receives()) return null;
            MediaStreamTrack track = theirs.getReceiver().track();
            return track instanceof VideoTrack ? (VideoTrack) track : null;
        }
        return null;
    }

    private void onPeerClosed() {
        if (closed || iceState == IceConnectionState.NEW) return;
        setIce(IceConnectionState.DISCONNECTED);
        setConnection(PeerConnectionState.DISCONNECTED);
    }

    private RtpTransceiver remoteOf(RtpTransceiver t) {
        PeerConnection peer = peer();
        RtpTransceiver theirs = peer == null ? null : peer.byMid(t.mid);
        if (theirs == null || theirs.currentDirection == null || !theirs.currentDirection.sends()) return null;
        return theirs;
    }

    private PeerConnection peer() {
        String remote = remoteUfrag;
        return remote == null ? null : byUfrag.get(remote);
    }

    /** The engine's signaling thread is the main thread here: a callback comes after the call that caused it returns. */
    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Connection events stop once this end is closed. */
    private void notify(Runnable event) {
        post(() -> {
            if (!closed) event.run();
        });
    }

    private void evaluate() {
        if (closed || localDescription == null || remoteDescription == null) return;
        if (iceState == IceConnectionState.NEW) {
            setIce(IceConnectionState.CHECKING);
            setConnection(PeerConnectionState.CONNECTING);
        }
        PeerConnection peer = peer();
        boolean reachable = remoteCandidates > 0 && peer != null && ufrag.equals(peer.remoteUfrag);
        if (reachable && iceState != IceConnectionState.CONNECTED) {
            setIce(IceConnectionState.CONNECTED);
            setConnection(PeerConnectionState.CONNECTED);
            peer.evaluate();
        }
    }

    private void gather(String mid) {
        if (gathered || closed) return;
        gathered = true;
        IceCandidate candidate = new IceCandidate(mid, 0, "candidate:" + id + " 1 udp 2122260223 127.0.0.1 "
                + (50000 + id) + " typ host generation 0 ufrag " + ufrag + " network-id 1");
        notify(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        notify(() -> observer.onIceCandidate(candidate));
        notify(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    /** A remote section takes the transceiver with its mid, else one of its kind added by addTrack. */
    private void associate(Section s) {
        if (byMid(s.mid) != null) return;
        for (RtpTransceiver t : transceivers) {
            if (t.kind == s.kind && t.mid == null && !t.isStopped()) {
                t.mid = s.mid;
                return;
            }
        }
        newTransceiver(s.kind, RtpTransceiverDirection.RECV_ONLY).mid = s.mid;
    }

    private RtpTransceiver newTransceiver(Kind kind, RtpTransceiverDirection direction) {
        int n = ids.incrementAndGet();
        MediaStreamTrack received = kind == Kind.AUDIO ? new AudioTrack("remote-audio-" + n, null) : new VideoTrack("remote-video-" + n, null);
        RtpTransceiver t = new RtpTransceiver(kind, new RtpSender("sender-" + n, this, kind),
                new RtpReceiver("receiver-" + n, received), direction);
        transceivers.add(t);
        return t;
    }

    private RtpTransceiver byMid(String mid) {
        for (RtpTransceiver t : transceivers) if (mid.equals(t.mid)) return t;
        return null;
    }

    private void requireState(SignalingState... allowed) {
        for (SignalingState s : allowed) if (s == signalingState) return;
        throw new IllegalStateException("Called in wrong state: " + signalingState);
    }

    private void setSignaling(SignalingState next) {
        if (signalingState == next) return;
        signalingState = next;
        notify(() -> observer.onSignalingChange(next));
    }

    private void setIce(IceConnectionState next) {
        if (iceState == next) return;
        iceState = next;
        notify(() -> observer.onIceConnectionChange(next));
    }

    private void setConnection(PeerConnectionState next) {
        if (connectionState == next) return;
        connectionState = next;
        notify(() -> observer.onConnectionChange(next));
    }

    private String write(boolean offer, List<RtpTransceiver> sections, List<RtpTransceiverDirection> directions) {
        // The written description has no a=fingerprint, a=ssrc or a=extmap lines and one fixed
        // codec set per kind, whereas descriptions from the native engine carry all of these.
        String u = nextUfrag != null ? nextUfrag : ufrag;
        String p = nextUfrag != null ? nextPwd : pwd;
        StringBuilder sdp = new StringBuilder();
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (RtpTransceiver t : sections) bundle.append(' ').append(t.mid);
        line(sdp, "v=0");
        line(sdp, "o=- " + (1000L + id) + " " + (++sdpVersion) + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        line(sdp, bundle.toString());
        line(sdp, "a=msid-semantic: WMS");
        for (int i = 0; i < sections.size(); i++) {
            RtpTransceiver t = sections.get(i);
            RtpTransceiverDirection d = directions.get(i);
            boolean audio = t.kind == Kind.AUDIO;
            line(sdp, audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111" : "m=video 9 UDP/TLS/RTP/SAVPF 96 97");
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + u);
            line(sdp, "a=ice-pwd:" + p);
            line(sdp, "a=ice-options:trickle");
            line(sdp, "a=setup:" + (offer ? "actpass" : "active"));
            line(sdp, "a=mid:" + t.mid);
            line(sdp, "a=" + (d == RtpTransceiverDirection.SEND_RECV ? "sendrecv" : d == RtpTransceiverDirection.SEND_ONLY
                    ? "sendonly" : d == RtpTransceiverDirection.RECV_ONLY ? "recvonly" : "inactive"));
            MediaStreamTrack track = t.getSender().track();
            if (d.sends() && track != null) line(sdp, "a=msid:" + t.getSender().streamId + " " + track.id());
            line(sdp, "a=rtcp-mux");
            if (audio) {
                line(sdp, "a=rtpmap:111 opus/48000/2");
                line(sdp, "a=rtcp-fb:111 transport-cc");
                line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
            } else {
                line(sdp, "a=rtpmap:96 VP8/90000");
                line(sdp, "a=rtcp-fb:96 nack");
                line(sdp, "a=rtcp-fb:96 nack pli");
                line(sdp, "a=rtpmap:97 rtx/90000");
                line(sdp, "a=fmtp:97 apt=96");
            }
        }
        return sdp.toString();
    }

    /** Reads the ICE username fragment and each section's kind, mid and direction. */
    private static ParsedSdp parse(String sdp) {
        // Codec, fingerprint and candidate lines are skipped. A description without a=fingerprint
        // is therefore accepted here, while the native engine rejects such SDP because DTLS needs
        // the fingerprint.
        String[] lines = sdp.split("\r?\n");
        if (lines.length == 0 || !lines[0].equals("v=0")) throw new IllegalArgumentException("Expect line: v=");
        ParsedSdp parsed = new ParsedSdp();
        Kind kind = null;
        String mid = null;
        boolean rejected = false;
        RtpTransceiverDirection direction = RtpTransceiverDirection.SEND_RECV;
        for (int i = 0; i <= lines.length; i++) {
            String line = i < lines.length ? lines[i] : "m=";
            if (line.startsWith("m=")) {
                if (kind != null) {
                    if (mid == null) throw new IllegalArgumentException("A media section has no a=mid.");
                    parsed.sections.add(new Section(kind, mid, rejected ? RtpTransceiverDirection.INACTIVE : direction));
                }
                if (i == lines.length) break;
                String[] fields = line.substring(2).split(" ");
                kind = Kind.of(fields[0]);
                if (kind == null) throw new IllegalArgumentException("Unsupported media section: " + line);
                // Port 0 rejects the section.
                rejected = fields.length > 1 && fields[1].equals("0");
                mid = null;
                direction = RtpTransceiverDirection.SEND_RECV;
            } else if (line.startsWith("a=ice-ufrag:") && parsed.ufrag == null) {
                parsed.ufrag = line.substring("a=ice-ufrag:".length()).trim();
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring("a=mid:".length()).trim();
            } else if (line.equals("a=sendrecv")) {
                direction = RtpTransceiverDirection.SEND_RECV;
            } else if (line.equals("a=sendonly")) {
                direction = RtpTransceiverDirection.SEND_ONLY;
            } else if (line.equals("a=recvonly")) {
                direction = RtpTransceiverDirection.RECV_ONLY;
            } else if (line.equals("a=inactive")) {
                direction = RtpTransceiverDirection.INACTIVE;
            }
        }
        if (parsed.ufrag == null) throw new IllegalArgumentException("Missing ICE ufrag.");
        return parsed;
    }

    private static Map<String, Object> members(RtpTransceiver t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", t.kind.trackKind);
        m.put("mid", t.mid);
        return m;
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static String token(int length) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, length);
    }
}
