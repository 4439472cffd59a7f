// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: the capture surface's owner; with no GL here there is nothing for it to hold.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
