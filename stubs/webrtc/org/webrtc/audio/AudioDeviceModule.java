// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: the device module a factory records with.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
