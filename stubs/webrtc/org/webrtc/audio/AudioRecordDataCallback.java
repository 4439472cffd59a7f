// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: sees each recorded buffer, in place, before it is used.
package org.webrtc.audio;

import java.nio.ByteBuffer;

public interface AudioRecordDataCallback {
    void onAudioDataRecorded(int audioFormat, int channelCount, int sampleRate, ByteBuffer audioBuffer);
}
