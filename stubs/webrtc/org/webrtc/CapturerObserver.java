// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: where a capturer puts its frames (a video source).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
