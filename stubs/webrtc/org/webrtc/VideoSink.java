// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: whatever takes video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
