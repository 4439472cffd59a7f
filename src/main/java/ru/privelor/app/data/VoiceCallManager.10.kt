package ru.privelor.app.data

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

// This file is an excerpt of VoiceCallManager: the part that reacts to incoming call
// signaling messages (offers, answers, ICE candidates, media state, and call control),
// plus the public entry points that the messages feed into.
// Members used here but declared in other parts:
//   fun isInLiveCall(): Boolean
//   fun createSession(peerId: String, peerNick: String, makeOffer: Boolean): PeerSession?
//   fun createOffer(session: PeerSession, iceRestart: Boolean)
//   fun createAnswer(session: PeerSession)
//   fun parkCameraTrack(session: PeerSession)
//   fun applyVoiceSenderBitrate(session: PeerSession)
//   fun refreshVideoSendParams()
//   fun applyRemoteDescription(session: PeerSession, type: SessionDescription.Type, sdp: String, onApplied: () -> Unit)
//   fun offerHasVideoSend(sdp: String): Boolean
//   fun queueRemoteOffer(session: PeerSession, sdp: String)
//   fun handleRinging(message: JSONObject)
//   fun handleIncoming(message: JSONObject)
//   fun handleAccepted(message: JSONObject)
//   fun handlePeerJoined(message: JSONObject)
//   fun handlePeerLeft(message: JSONObject)
//   fun handleRoster(message: JSONObject)
//   fun handleRingExpired(message: JSONObject)
//   fun handleServerError(message: JSONObject)
//   fun harvestRemoteVideoTracks(session: PeerSession)
//   fun findSession(peerId: String): PeerSession?
//   fun requestRemoteVideo(peerId: String, session: PeerSession)
//   fun noteSignalingLost()
//   fun noteSignalingRestored()
//   fun resetCall(error: String? = null)
//   fun isCurrentCall(message: JSONObject): Boolean
//   fun participantNick(id: String): String
//   fun rememberActiveGroupVoice(message: JSONObject)
//   fun clearActiveGroupVoice(roomId: String?, callId: String?)
//   fun canonical(id: String): String
//   fun sameUser(a: String, b: String): Boolean
class VoiceCallManager {
    companion object {
        private const val VIDEO_LOG_TAG = "AuraCallVideo"
        private const val MEDIA_STATE_SYNC_DELAY_MS = 900L
    }

    private lateinit var scope: CoroutineScope

    internal lateinit var _state: MutableStateFlow<VoiceCallState>
    private lateinit var state: StateFlow<VoiceCallState>

    internal lateinit var sessions: java.util.concurrent.ConcurrentHashMap<String, PeerSession>

    private lateinit var remoteCameraStates: java.util.concurrent.ConcurrentHashMap<String, Boolean>

    internal lateinit var selfId: String

    private fun handleOffer(message: JSONObject) {
        val snapshot = _state.value
        // Messages without fromUserId are attributed to the one-to-one peer. If neither id is
        // known, the message is ignored.
        val fromId = message.optString("fromUserId").ifBlank { snapshot.peerId ?: "" }
        if (fromId.isBlank()) return
        val session =
                findSession(fromId)
                        ?: createSession(fromId, participantNick(fromId), makeOffer = false)
                                ?: return
        val sdp = message.optJSONObject("sdp")?.optString("sdp").orEmpty()
        if (sdp.isBlank()) return
        // Video counts as possible if the SDP sends video, or if an earlier media-state message
        // reported this peer's camera on.
        val mayDeliverVideo = offerHasVideoSend(sdp) || remoteCameraStates[canonical(fromId)] == true
        fun applyThenAnswer() {
            applyRemoteDescription(session, SessionDescription.Type.OFFER, sdp) {
                parkCameraTrack(session)
                createAnswer(session)
                harvestRemoteVideoTracks(session)
            }
        }
        Log.i(
                VIDEO_LOG_TAG,
                "offer from=${participantNick(fromId)} state=${session.pc.signalingState()} videoSend=$mayDeliverVideo"
        )
        when (session.pc.signalingState()) {
            PeerConnection.SignalingState.STABLE -> applyThenAnswer()
            PeerConnection.SignalingState.HAVE_LOCAL_OFFER -> {

                // Offer glare: both sides have an offer pending. The side whose canonical id is
                // greater or equal keeps its own offer and drops the incoming one, unless that
                // offer may carry video, in which case this side always yields.
                if (!mayDeliverVideo && canonical(selfId) >= canonical(fromId)) {
                    // Instead of answering, wait for media state to settle, then pick up any video
                    // tracks and ask for video if the peer's camera is known to be on.
                    scope.launch {
                        delay(MEDIA_STATE_SYNC_DELAY_MS)
                        harvestRemoteVideoTracks(session)
                        if (remoteCameraStates[canonical(fromId)] == true) {
                            requestRemoteVideo(fromId, session)
                        }
                    }
                    return
                }

                // Roll back our own pending offer before applying the peer's one.
                session.pc.setLocalDescription(
                        object : SdpObserver {
                            override fun onCreateSuccess(desc: SessionDescription?) {}

                            override fun onSetSuccess() {
                                applyThenAnswer()
                            }

                            override fun onCreateFailure(error: String?) {}

                            override fun onSetFailure(error: String?) {
                                Log.w(VIDEO_LOG_TAG, "offer rollback failed: $error")
                                queueRemoteOffer(session, sdp)
                            }
                        },
                        SessionDescription(SessionDescription.Type.ROLLBACK, "")
                )
            }
            else -> {

                // In other signaling states the offer is queued only when it may carry video. An
                // audio-only offer is dropped here.
                if (mayDeliverVideo) queueRemoteOffer(session, sdp)
            }
        }
    }

    private fun handleAnswer(message: JSONObject) {
        val snapshot = _state.value
        val fromId = message.optString("fromUserId").ifBlank { snapshot.peerId ?: "" }
        val session = findSession(fromId) ?: return
        val sdp = message.optJSONObject("sdp")?.optString("sdp").orEmpty()
        // An answer is applied only while our own offer is pending, so duplicate or late answers
        // are ignored.
        if (session.pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
        applyRemoteDescription(session, SessionDescription.Type.ANSWER, sdp) {
            harvestRemoteVideoTracks(session)
            applyVoiceSenderBitrate(session)
        }
    }

    private fun handleIce(message: JSONObject) {
        val snapshot = _state.value
        val fromId = message.optString("fromUserId").ifBlank { snapshot.peerId ?: "" }
        if (fromId.isBlank()) return
        val candidateJson = message.optJSONObject("candidate") ?: return
        val sdp = candidateJson.optString("candidate")
        if (sdp.isBlank()) return
        val ice =
                IceCandidate(
                        candidateJson.optString("sdpMid").takeIf { it.isNotBlank() },
                        candidateJson.optInt("sdpMLineIndex", 0),
                        sdp
                )
        val session = sessions[fromId]
        if (session != null) {
            // Candidates are buffered until the remote description is set. Errors from
            // addIceCandidate are swallowed.
            if (session.remoteSet) runCatching { session.pc.addIceCandidate(ice) }
                    else session.pendingIce.add(ice)
        } else {
            // A candidate can arrive before the offer, so a session is created just to hold it in
            // pendingIce.
            val created = createSession(fromId, participantNick(fromId), makeOffer = false)
            created?.pendingIce?.add(ice)
        }
    }

    private fun handleMediaState(message: JSONObject) {
        val stateSnap = _state.value
        val fromId = message.optString("fromUserId").ifBlank { stateSnap.peerId ?: "" }
        if (fromId.isBlank() || sameUser(fromId, selfId)) return
        val cameraOn = message.optBoolean("cameraOn", false)
        // Screen sharing counts only while the camera is also on. For example, screenOn=true with
        // cameraOn=false gives false.
        val screenShareOn = message.optBoolean("screenOn", false) && cameraOn
        // Stored by canonical id even when no session exists yet, so a later offer from this peer
        // is treated as video-capable.
        remoteCameraStates[canonical(fromId)] = cameraOn
        val session = findSession(fromId)
        _state.update { prev ->
            prev.copy(
                    participants =
                            prev.participants.map { p ->
                                if (sameUser(p.id, fromId))
                                        p.copy(
                                                cameraOn = cameraOn,
                                                screenShareOn = screenShareOn
                                        )
                                else p
                            }
            )
        }

        refreshVideoSendParams()

        if (cameraOn) {
            session?.remoteVideoTrack?.setEnabled(true)

            // Recheck after the delay. Give up if the call has ended or the camera was switched
            // off meanwhile, and look the session up again rather than reusing the captured one.
            scope.launch {
                delay(MEDIA_STATE_SYNC_DELAY_MS)
                if (_state.value.phase == VoiceCallPhase.Idle) return@launch
                if (remoteCameraStates[canonical(fromId)] != true) return@launch
                val target = findSession(fromId) ?: return@launch
                harvestRemoteVideoTracks(target)
                requestRemoteVideo(fromId, target)
            }
        }
    }



    fun onJoinedLiveCall(hasField: Boolean, serverCallId: String?) {

        // Not in a live call: signaling counts as restored, except while an incoming call is
        // ringing.
        if (!isInLiveCall()) {
            if (_state.value.phase != VoiceCallPhase.Incoming) noteSignalingRestored()
            return
        }

        // A reply without the call id field is taken to mean the same call is still live.
        if (!hasField) {
            noteSignalingRestored()
            return
        }
        val mine = _state.value.callId
        // A blank or different server call id means our call no longer exists on the server, so it
        // is torn down.
        if (!serverCallId.isNullOrBlank() && serverCallId == mine) {
            noteSignalingRestored()
        } else {
            resetCall("Звонок завершён: соединение потеряно")
        }
    }

    internal fun handleSignal(message: JSONObject) {
        val type = message.optString("type")
        // Any call_ message for the current call proves signaling works. Ending messages are
        // excluded because they lead straight to a reset.
        if (type.startsWith("call_") && type !in setOf(
                "call_ended",
                "call_left_active"
            ) && isCurrentCall(message)) {
            noteSignalingRestored()
        }
        when (type) {
            "call_roster" -> handleRoster(message)
            "call_incoming" -> handleIncoming(message)
            "call_ringing" -> handleRinging(message)
            "call_accepted" -> handleAccepted(message)
            "call_peer_joined" -> handlePeerJoined(message)
            "call_peer_left", "call_peer_declined" -> handlePeerLeft(message)
            "call_ring_expired" -> handleRingExpired(message)
            "call_ended" -> {
                // The active group voice record is cleared even when the ended call is not ours.
                // Blank ids are passed as null.
                val roomId = message.optString("roomId").trim().takeIf(String::isNotBlank)
                val ended = message.optString("callId").trim().takeIf(String::isNotBlank)
                clearActiveGroupVoice(roomId, ended)
                if (isCurrentCall(message)) resetCall()
            }
            "call_left_active" -> {
                rememberActiveGroupVoice(message)
                if (isCurrentCall(message)) resetCall()
            }
            "error" -> handleServerError(message)
            "call_offer" -> if (isCurrentCall(message)) handleOffer(message)
            "call_answer" -> if (isCurrentCall(message)) handleAnswer(message)
            "call_ice" -> if (isCurrentCall(message)) handleIce(message)
            "call_media_state" -> if (isCurrentCall(message)) handleMediaState(message)
            "call_request_offer" -> {
                val p = _state.value

                // Offer requests are honoured only in one-to-one calls that are not idle.
                if (p.isGroup || p.phase == VoiceCallPhase.Idle) return
                val fromId = message.optString("fromUserId").ifBlank { p.peerId ?: "" }
                if (fromId.isBlank()) return
                val session = findSession(fromId) ?: createSession(fromId, participantNick(fromId), false) ?: return

                // A new offer is made only from STABLE, so a negotiation already in progress is
                // not interrupted.
                if (session.pc.signalingState() == PeerConnection.SignalingState.STABLE) {
                    createOffer(session, iceRestart = false)
                }
            }

            "_socket_closed" -> noteSignalingLost()
            "_socket_error" -> noteSignalingLost()
        }
    }
}
