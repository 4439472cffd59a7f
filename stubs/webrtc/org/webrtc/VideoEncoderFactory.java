// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: nothing is encoded here, frames pass as they are.
package org.webrtc;

public interface VideoEncoderFactory {}
