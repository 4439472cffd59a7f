// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: the drawer type a renderer is set up with.
package org.webrtc;

public class RendererCommon {
    public interface GlDrawer {
        void release();
    }
}
