// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: key/value options of sources and offers (PeerConnection reads IceRestart).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
    public final List<KeyValuePair> optional = new ArrayList<>();

    public MediaConstraints() {}

    boolean isTrue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key) && "true".equals(pair.getValue())) return true;
        }
        for (KeyValuePair pair : optional) {
            if (pair.getKey().equals(key) && "true".equals(pair.getValue())) return true;
        }
        return false;
    }
}
