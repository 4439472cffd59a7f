// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: takes a capturer's frames, scales them down to the adapted format and hands them
// to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int maxSide;
    private volatile boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}

        @Override public void onCapturerStopped() {}

        @Override public void onFrameCaptured(VideoFrame frame) {
            if (disposed) return;
            VideoFrame out = frame;
            int w = frame.getBuffer().getWidth();
            int h = frame.getBuffer().getHeight();
            if (maxSide > 0 && Math.max(w, h) > maxSide) {
                // Keeps the aspect ratio, as the real adapter does.
                double scale = (double) maxSide / Math.max(w, h);
                out = new VideoFrame(new VideoFrame.SizedBuffer((int) (w * scale), (int) (h * scale)),
                        frame.getRotation(), frame.getTimestampNs());
            }
            for (VideoTrack track : tracks) track.deliver(out);
        }
    };

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Frames larger than the format are scaled down; either orientation fits, as in the real adapter. */
    public void adaptOutputFormat(int width, int height, int fps) {
        maxSide = Math.max(width, height);
    }

    public void dispose() {
        disposed = true;
    }
}
