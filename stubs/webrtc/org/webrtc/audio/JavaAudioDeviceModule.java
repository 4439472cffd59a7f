// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: records the microphone with android.media.AudioRecord in 10 ms buffers, passes
// each through the record data callback and measures its level.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JavaAudioDeviceModule implements AudioDeviceModule {
    private static final int SAMPLE_RATE = 48000;
    private static final int BUFFER_BYTES = SAMPLE_RATE / 100 * 2;

    public static class Builder {
        private AudioRecordDataCallback audioRecordDataCallback;

        private Builder() {}

        /**
         * The echo canceler and noise suppressor flags are ignored in this stub, while the real
         * builder applies them to its recording.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
            return this;
        }

        public Builder setAudioRecordDataCallback(AudioRecordDataCallback audioRecordDataCallback) {
            this.audioRecordDataCallback = audioRecordDataCallback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(audioRecordDataCallback);
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    private final AudioRecordDataCallback audioRecordDataCallback;
    private AudioRecord audioRecord;
    private final ByteBuffer buffer = ByteBuffer.allocateDirect(BUFFER_BYTES).order(ByteOrder.LITTLE_ENDIAN);

    private JavaAudioDeviceModule(AudioRecordDataCallback audioRecordDataCallback) {
        this.audioRecordDataCallback = audioRecordDataCallback;
    }

    /** Records the next 10 ms and returns its RMS level, 0..1 of full scale. */
    public synchronized double readLevel() {
        if (audioRecord == null) {
            // Recording starts on the first readLevel call here, whereas the real module starts
            // its AudioRecord when the engine begins recording.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(BUFFER_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            audioRecord.startRecording();
        }
        buffer.clear();
        int read = audioRecord.read(buffer, BUFFER_BYTES);
        if (read <= 0) return 0.0;
        if (audioRecordDataCallback != null) {
            audioRecordDataCallback.onAudioDataRecorded(AudioFormat.ENCODING_PCM_16BIT, 1, SAMPLE_RATE, buffer);
        }
        double sum = 0;
        int samples = read / 2;
        for (int i = 0; i < samples; i++) {
            double s = buffer.getShort(i * 2) / 32768.0;
            sum += s * s;
        }
        return Math.sqrt(sum / samples);
    }

    @Override
    public synchronized void release() {
        if (audioRecord == null) return;
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }
}
