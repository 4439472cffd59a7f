// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: the sending half of a transceiver. It carries its track's video frames to the
// connected peer and keeps the encoding settings, refusing the ones the real engine refuses.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;

public class RtpSender {
    private final String id;
    private final PeerConnection pc;
    final RtpTransceiver.Kind kind;
    private volatile MediaStreamTrack track;
    boolean everHadTrack;
    String streamId = "-";
    private RtpParameters parameters;
    volatile long framesSent;
    volatile int sentWidth;
    volatile int sentHeight;

    RtpSender(String id, PeerConnection pc, RtpTransceiver.Kind kind) {
        this.id = id;
        this.pc = pc;
        this.kind = kind;
        parameters = new RtpParameters(RtpParameters.DegradationPreference.BALANCED,
                new ArrayList<>(Collections.singletonList(new RtpParameters.Encoding(null, true, null))));
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    /** A track of the other kind is refused; ownership only matters for freeing native memory. */
    public boolean setTrack(MediaStreamTrack newTrack, boolean takeOwnership) {
        if (newTrack != null && !newTrack.kind().equals(kind.trackKind)) return false;
        if (track instanceof VideoTrack) ((VideoTrack) track).senders.remove(this);
        track = newTrack;
        if (newTrack != null) everHadTrack = true;
        if (newTrack instanceof VideoTrack) ((VideoTrack) newTrack).senders.add(this);
        return true;
    }

    public synchronized RtpParameters getParameters() {
        return parameters.copy();
    }

    public synchronized boolean setParameters(RtpParameters next) {
        if (next.encodings.size() != parameters.encodings.size()) return false;
        for (RtpParameters.Encoding e : next.encodings) {
            if (e.minBitrateBps != null && e.maxBitrateBps != null && e.minBitrateBps > e.maxBitrateBps) return false;
            if (e.scaleResolutionDownBy != null && e.scaleResolutionDownBy < 1.0) return false;
            if (e.maxFramerate != null && e.maxFramerate < 0) return false;
        }
        parameters = next.copy();
        return true;
    }

    public void dispose() {
        setTrack(null, false);
    }

    /** A closed connection sends nothing more. */
    void detach() {
        if (track instanceof VideoTrack) ((VideoTrack) track).senders.remove(this);
    }

    /** Sends a frame of this sender's track, scaled as its first encoding says, while connected. */
    void onFrame(VideoFrame frame) {
        RtpParameters.Encoding encoding = getParameters().encodings.get(0);
        VideoTrack remote = pc.remoteTrackFor(this);
        if (!encoding.active || remote == null) return;
        double scale = encoding.scaleResolutionDownBy == null ? 1.0 : encoding.scaleResolutionDownBy;
        VideoFrame sent = new VideoFrame(new VideoFrame.SizedBuffer(
                (int) (frame.getBuffer().getWidth() / scale), (int) (frame.getBuffer().getHeight() / scale)),
                frame.getRotation(), frame.getTimestampNs());
        framesSent++;
        sentWidth = sent.getRotatedWidth();
        sentHeight = sent.getRotatedHeight();
        remote.deliver(sent);
    }
}
