// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: the callback of PeerConnection's offer, answer and description calls.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
