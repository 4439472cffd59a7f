// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: with no GL here it draws nothing; it keeps the set-up and surface rules.
package org.webrtc;

import android.graphics.SurfaceTexture;

public class EglRenderer implements VideoSink {
    private final String name;
    private boolean initialized;

    public EglRenderer(String name) {
        this.name = name;
    }

    public synchronized void init(EglBase.Context sharedContext, int[] configAttributes, RendererCommon.GlDrawer drawer) {
        if (initialized) throw new IllegalStateException(name + "Already initialized");
        initialized = true;
    }

    public void createEglSurface(SurfaceTexture surfaceTexture) {}

    /** The surface is let go at once, so the callback runs before this returns. */
    public void releaseEglSurface(Runnable completionCallback) {
        completionCallback.run();
    }

    public synchronized void release() {
        initialized = false;
    }

    public void setMirror(boolean mirror) {}

    public void setLayoutAspectRatio(float layoutAspectRatio) {}

    @Override
    public void onFrame(VideoFrame frame) {}
}
