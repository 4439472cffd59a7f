// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: receives a stats report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
