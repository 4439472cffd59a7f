// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: an audio track whose level comes from its source while it is enabled.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;
    private volatile double volume = 1.0;

    AudioTrack(String id, AudioSource source) {
        super(id, AUDIO_TRACK_KIND);
        this.source = source;
    }

    /** Playout gain: it changes what is heard, not the level the stats report. */
    public void setVolume(double volume) {
        this.volume = volume;
    }

    /** RMS level 0..1 of what this track carries now; a disabled or remote track carries nothing here. */
    double level() {
        return enabled() && !isDisposed() && source != null ? source.level() : 0.0;
    }
}
