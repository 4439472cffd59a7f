// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: the microphone as the factory's audio device module records it.
package org.webrtc;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class AudioSource {
    private final AudioDeviceModule adm;
    private volatile boolean disposed;

    AudioSource(AudioDeviceModule adm) {
        this.adm = adm;
    }

    double level() {
        if (disposed || !(adm instanceof JavaAudioDeviceModule)) return 0.0;
        return ((JavaAudioDeviceModule) adm).readLevel();
    }

    public void dispose() {
        disposed = true;
    }
}
