// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: a sender's encoding settings, handed out as a copy and taken back whole.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public enum DegradationPreference {
        DISABLED,
        MAINTAIN_FRAMERATE,
        MAINTAIN_RESOLUTION,
        BALANCED,
    }

    public static class Encoding {
        public String rid;
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
        public Integer maxFramerate;
        public Double scaleResolutionDownBy;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }

        Encoding copy() {
            Encoding e = new Encoding(rid, active, scaleResolutionDownBy);
            e.maxBitrateBps = maxBitrateBps;
            e.minBitrateBps = minBitrateBps;
            e.maxFramerate = maxFramerate;
            return e;
        }
    }

    public DegradationPreference degradationPreference;
    public final List<Encoding> encodings;

    RtpParameters(DegradationPreference degradationPreference, List<Encoding> encodings) {
        this.degradationPreference = degradationPreference;
        this.encodings = encodings;
    }

    RtpParameters copy() {
        List<Encoding> list = new ArrayList<>();
        for (Encoding e : encodings) list.add(e.copy());
        return new RtpParameters(degradationPreference, list);
    }
}
