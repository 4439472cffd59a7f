// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: one media section of a connection, with its sender, receiver and directions.
package org.webrtc;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV,
        SEND_ONLY,
        RECV_ONLY,
        INACTIVE,
        STOPPED;

        boolean sends() {
            return this == SEND_RECV || this == SEND_ONLY;
        }

        boolean receives() {
            return this == SEND_RECV || this == RECV_ONLY;
        }

        static RtpTransceiverDirection of(boolean send, boolean receive) {
            if (send) return receive ? SEND_RECV : SEND_ONLY;
            return receive ? RECV_ONLY : INACTIVE;
        }
    }

    /** The media kind in its three spellings: the SDP's, the track's and the API's. */
    enum Kind {
        AUDIO("audio", MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO),
        VIDEO("video", MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);

        final String trackKind;
        final MediaStreamTrack.MediaType mediaType;

        Kind(String trackKind, MediaStreamTrack.MediaType mediaType) {
            this.trackKind = trackKind;
            this.mediaType = mediaType;
        }

        static Kind of(String trackKind) {
            return AUDIO.trackKind.equals(trackKind) ? AUDIO : VIDEO.trackKind.equals(trackKind) ? VIDEO : null;
        }
    }

    final Kind kind;
    volatile String mid;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private volatile RtpTransceiverDirection direction;
    volatile RtpTransceiverDirection currentDirection;
    private volatile boolean stopped;
    /** Whether the last remote description sent media on this section. */
    boolean remoteSending;

    RtpTransceiver(Kind kind, RtpSender sender, RtpReceiver receiver, RtpTransceiverDirection direction) {
        this.kind = kind;
        this.sender = sender;
        this.receiver = receiver;
        this.direction = direction;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return kind.mediaType;
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public boolean isStopped() {
        return stopped;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    public RtpTransceiverDirection getCurrentDirection() {
        return currentDirection;
    }

    public boolean setDirection(RtpTransceiverDirection direction) {
        if (stopped || direction == RtpTransceiverDirection.STOPPED) return false;
        this.direction = direction;
        return true;
    }

    public void stop() {
        stopped = true;
        direction = RtpTransceiverDirection.STOPPED;
        currentDirection = RtpTransceiverDirection.STOPPED;
        receiver.track().end();
    }
}
