// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: the capture loop the camera and screen capturers share; it puts a frame of the
// requested size into the observer at the requested rate on its own thread.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

abstract class FrameCapturer implements VideoCapturer {
    private CapturerObserver observer;
    private ScheduledExecutorService loop;

    @Override
    public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (observer == null) throw new IllegalStateException("Capturer not initialized");
        stopLoop();
        observer.onCapturerStarted(true);
        loop = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "FrameCapturer");
            t.setDaemon(true);
            return t;
        });
        CapturerObserver target = observer;
        loop.scheduleAtFixedRate(
                () -> target.onFrameCaptured(new VideoFrame(new VideoFrame.SizedBuffer(width, height), 0, System.nanoTime())),
                0, 1000L / Math.max(1, framerate), TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stopCapture() {
        if (stopLoop()) observer.onCapturerStopped();
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        if (loop != null) startCapture(width, height, framerate);
    }

    @Override
    public synchronized void dispose() {
        stopCapture();
    }

    private boolean stopLoop() {
        if (loop == null) return false;
        loop.shutdownNow();
        loop = null;
        return true;
    }
}
