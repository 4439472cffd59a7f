// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: with no GL here the drawer draws nothing.
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
    public GlRectDrawer() {}

    @Override
    public void release() {}
}
