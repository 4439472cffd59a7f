/*
 * Completes setLocalDescription for one peer, for offers and answers alike. On success it clears
 * offerInFlight, swaps a parked camera track back, applies sender limits and sends the applied SDP
 * as the given signal. On failure it clears the same state and reports an error.
 */
package ru.privelor.app.data

import android.util.Log
import org.json.JSONObject
import org.webrtc.SessionDescription
import ru.privelor.app.data.VoiceCallManager.PeerSession
import ru.privelor.app.data.VoiceCallManager.SimpleSdpObserver

internal class LocalDescriptionObserver(
    private val session: PeerSession,
    private val manager: VoiceCallManager,
    private val description: SessionDescription,
    private val signal: String,
) : SimpleSdpObserver() {
    override fun onSetSuccess() {
        session.offerInFlight = false
        manager.restoreCameraTrack(session)
        manager.applyVoiceSenderBitrate(session)
        // The description the connection now holds is preferred; the tuned copy passed in covers a
        // null localDescription.
        val sdp = session.pc.localDescription ?: description
        Log.i(
            "AuraCallVideo",
            "local ${sdp.type.canonicalForm()} peer=${session.nick} video=${manager.videoDirection(sdp.description)}",
        )
        if (signal == "call_answer") manager.harvestRemoteVideoTracks(session)
        val current = manager._state.value
        // Without a call id nothing is sent, though the description stays applied locally.
        val callId = current.callId ?: return
        manager.socket.send(signal) {
            put("callId", callId)
            // Групповой звонок: сигнал идёт конкретному участнику, а не всем.
            if (current.isGroup) put("toUserId", session.peerId)
            put("sdp", JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description))
        }
    }

    override fun onSetFailure(error: String) {
        session.offerInFlight = false
        manager.restoreCameraTrack(session)
        Log.w("AuraCallVideo", "setLocal failed: $error")
        manager.reportCallError("Не удалось настроить звук")
    }
}
