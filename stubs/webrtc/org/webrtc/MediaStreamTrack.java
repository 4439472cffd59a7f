// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: a track with its id, kind, enabled flag and live/ended state.
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum MediaType {
        MEDIA_TYPE_AUDIO,
        MEDIA_TYPE_VIDEO,
    }

    public enum State {
        LIVE,
        ENDED,
    }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean ended;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
        enabled = enable;
        return true;
    }

    public State state() {
        return ended || disposed ? State.ENDED : State.LIVE;
    }

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    void end() {
        ended = true;
    }
}
