package ru.privelor.app.data

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.VideoTrack

class VoiceCallManager(
    private val socket: AuraSocket,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state

    private val sessions = ConcurrentHashMap<String, PeerSession>()
    private val remoteCameraStates = ConcurrentHashMap<String, Boolean>()
    private val incomingVideoSeen = ConcurrentHashMap<String, Boolean>()
    private var speakingJob: Job? = null

    companion object

    private fun attachRemoteVideoTrack(peerId: String, session: PeerSession, track: VideoTrack) {
        // The same track object arriving again is ignored, so the revision below is not bumped
        // twice for one track.
        if (session.remoteVideoTrack === track) return
        val currentTrack = session.remoteVideoTrack
        if (currentTrack != null && currentTrack.state() != MediaStreamTrack.State.ENDED) {
            val currentScore = videoReceiverScore(session, currentTrack)
            val nextScore = videoReceiverScore(session, track)
            // Only a strictly lower score keeps the live current track; an equal score replaces
            // it.
            if (nextScore < currentScore) {
                Log.i(
                    "AuraCallVideo",
                    "skip weaker video peer=${participantNick(peerId)} id=${track.id()} score=$nextScore vs $currentScore",
                )
                return
            }
        }

        session.remoteVideoTrack = track
        runCatching { track.setEnabled(true) }
        Log.i("AuraCallVideo", "attach remote video peer=${participantNick(peerId)} id=${track.id()}")
        val peerKey = canonical(peerId)
        // With no camera state recorded for this peer, the camera is assumed on.
        val cameraOn = remoteCameraStates[peerKey] ?: true
        _state.update { st ->
            st.copy(
                participants = st.participants.map { participant ->
                    if (sameUser(participant.id, peerId)) {
                        // The revision increments even when cameraOn is unchanged, so observers
                        // can tell a new track was attached.
                        participant.copy(
                            cameraOn = cameraOn,
                            videoRevision = participant.videoRevision + 1,
                        )
                    } else {
                        participant
                    }
                },
            )
        }
        markPeerConnected(peerId)
    }

    private fun scheduleRemoteVideoHarvest(session: PeerSession) {
        scope.launch {
            // Waits briefly before harvesting; if the session was replaced or removed meanwhile,
            // the identity check drops this run.
            delay(80)
            if (findSession(session.peerId) !== session) return@launch
            harvestRemoteVideoTracks(session)
        }
    }

    private fun harvestRemoteVideoTracks(session: PeerSession) {
        // Any failure while reading transceivers is swallowed and nothing is attached.
        runCatching {
            // Only the live video receiver with the highest score gets attached.
            val best = session.pc.transceivers
                .mapNotNull { transceiver ->
                    if (transceiver.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) return@mapNotNull null
                    val track = transceiver.receiver.track() as? VideoTrack
                    if (track != null && track.state() != MediaStreamTrack.State.ENDED) {
                        track to videoReceiverScore(session, track)
                    } else {
                        null
                    }
                }
                .maxByOrNull { it.second }
                ?.first
            if (best != null) {
                attachRemoteVideoTrack(session.peerId, session, best)
            }
        }
    }

    private fun findSession(peerId: String): PeerSession? {
        // Blank ids never match; an exact key is tried before the sameUser scan.
        if (peerId.isBlank()) return null
        sessions[peerId]?.let { return it }
        return sessions.values.firstOrNull { sameUser(it.peerId, peerId) }
    }

    private fun requestRemoteVideo(peerId: String, session: PeerSession?) {
        val snap = _state.value
        val cid = snap.callId ?: return
        val peerSession = session ?: findSession(peerId) ?: return
        // Harvesting runs before the seen check, so a present track is attached even when no
        // request follows.
        harvestRemoteVideoTracks(peerSession)
        if (incomingVideoSeen[canonical(peerId)] == true) return

        val signalingState = peerSession.pc.signalingState()
        Log.i(
            "AuraCallVideo",
            "requestRemoteVideo peer=${peerSession.nick} state=$signalingState hasTrack=${peerSession.remoteVideoTrack != null}",
        )
        when (signalingState) {
            PeerConnection.SignalingState.STABLE -> {
                // While this side sends video, no offer or offer request is started from here.
                if (isSendingVideo()) {
                    Log.i("AuraCallVideo", "skip requestRemoteVideo cameraOn peer=${peerSession.nick}")
                    return
                }
                // Only the caller creates offers; the callee asks over signaling, naming the peer
                // only in group calls.
                if (snap.role == "caller") {
                    createOffer(peerSession)
                } else {
                    socket.send("call_request_offer") {
                        put("callId", cid)
                        if (snap.isGroup) put("toUserId", peerId)
                    }
                }
            }
            // An offer is already pending, but the delayed retry below is still scheduled.
            PeerConnection.SignalingState.HAVE_LOCAL_OFFER -> Unit
            // Mid-negotiation states return at once, with no retry.
            PeerConnection.SignalingState.HAVE_REMOTE_OFFER,
            PeerConnection.SignalingState.HAVE_LOCAL_PRANSWER,
            PeerConnection.SignalingState.HAVE_REMOTE_PRANSWER,
            -> return
            else -> Unit
        }

        // Retry once if no incoming video has shown up yet, then harvest again.
        scope.launch {
            delay(800)
            val refreshed = findSession(peerId) ?: return@launch
            harvestRemoteVideoTracks(refreshed)
            if (incomingVideoSeen[canonical(peerId)] == true) return@launch
            if (_state.value.phase == VoiceCallPhase.Idle) return@launch
            // The retry needs the camera state to be recorded as on; the default used above does
            // not count.
            if (remoteCameraStates[canonical(peerId)] != true) return@launch

            if (refreshed.pc.signalingState() == PeerConnection.SignalingState.STABLE && !isSendingVideo()) {
                if (_state.value.role == "caller") {
                    createOffer(refreshed)
                } else {
                    socket.send("call_request_offer") {
                        put("callId", cid)
                        if (_state.value.isGroup) put("toUserId", peerId)
                    }
                }
            }
            // A final harvest runs about 2000 ms after the request.
            delay(1200)
            val afterRetry = findSession(peerId) ?: return@launch
            harvestRemoteVideoTracks(afterRetry)
        }
    }

    private fun startSpeakingMonitor() {
        // Only one monitor loop runs at a time.
        if (speakingJob?.isActive == true) return
        speakingJob = scope.launch {
            while (isActive && _state.value.phase != VoiceCallPhase.Idle) {
                // One timestamp per round is shared by every stats callback and by
                // applySpeakingState.
                val now = System.currentTimeMillis()
                // Iterates a snapshot because sessions can change while the loop runs.
                for (session in sessions.values.toList()) {
                    if (_state.value.phase == VoiceCallPhase.Idle || !sessions.containsKey(session.peerId)) continue
                    val peerId = session.peerId
                    runCatching {
                        session.pc.getStats(RTCStatsCollectorCallback { report ->
                            if (_state.value.phase == VoiceCallPhase.Idle || !sessions.containsKey(peerId)) {
                                return@RTCStatsCollectorCallback
                            }
                            runCatching { inspectStats(peerId, report.statsMap.values, now) }
                        })
                    }
                }
                if (_state.value.phase != VoiceCallPhase.Idle) {
                    applySpeakingState(now)
                }
                // Polls half as often while sending video: 320 ms instead of 160 ms.
                delay(if (isSendingVideo()) 320 else 160)
            }
        }
    }

}
