// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: the shared render context; with no GL here it is a handle with a life to end.
package org.webrtc;

public interface EglBase {
    int[] CONFIG_PLAIN = {};

    interface Context {
        long getNativeEglContext();
    }

    static EglBase create() {
        Context context = () -> 0L;
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
