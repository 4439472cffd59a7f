// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: nothing is encoded here, frames pass as they are.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
