package ru.privelor.app.data

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.MediaStreamTrack
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

class VoiceCallManager(
    context: Context,
    private val prefs: AuraPrefs,
    private val socket: AuraSocket,
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main keeps state
     * updates on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var connectWatchJob: Job? = null
    private var pendingJoinCallId: String? = null
    private var signalingLostJob: Job? = null

    // Состояние и сессии
    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state.asStateFlow()

    /** Активные групповые звонки по roomId. */
    private val _activeGroupVoices = MutableStateFlow<Map<String, ActiveGroupVoice>>(emptyMap())

    private val sessions = ConcurrentHashMap<String, PeerSession>()

    private var selfId: String = ""
    private var selfNick: String = ""

    private fun handlePeerLeft(obj: JSONObject) {
        if (!isCurrentCall(obj)) return
        val peerId = obj.optString("peerId")
        if (peerId.isBlank()) return
        // In a direct call the other peer leaving ends the whole call.
        if (!_state.value.isGroup) { resetCall(); return }
        _state.update { state -> state.copy(participants = state.participants.filterNot { sameUser(it.id, peerId) }) }
        // Сессию закрываем с небольшой паузой, уже после обновления списка участников.
        scope.launch {
            yield()
            delay(280)
            closeSession(peerId)
        }
    }

    private fun handleRoster(obj: JSONObject) {
        if (!obj.optBoolean("isGroup", false)) return
        // This runs before the phase check, so group calls are tracked even while idle.
        rememberActiveGroupVoice(obj)
        val callId = obj.optString("callId")
        val current = _state.value
        if (current.phase == VoiceCallPhase.Idle) return
        // A null call id accepts the roster and adopts its callId.
        if (current.callId != null && current.callId != callId) return

        val activeParticipants = participantsFrom(obj.optJSONArray("participants"), active = true)
        val ringingParticipants = participantsFrom(obj.optJSONArray("ringingPeers"), ringing = true)
        val selfStillInRoom = activeParticipants.any { sameUser(it.id, selfId) }
        val selfStillInAttempt = current.phase in setOf(VoiceCallPhase.Incoming, VoiceCallPhase.Prompt)
        // A roster that no longer lists self is ignored unless self is still being rung (Incoming
        // or Prompt).
        if (!selfStillInRoom && !selfStillInAttempt) return

        _state.update { state ->
            val selfParticipant = state.participants.firstOrNull { it.self } ?: VoiceCallParticipant(
                id = selfId.ifBlank { "self" },
                nick = selfNick.ifBlank { "Вы" },
                self = true,
            )
            state.copy(
                callId = callId.ifBlank { state.callId },
                roomId = obj.optString("roomId").takeIf { it.isNotBlank() } ?: state.roomId,
                groupName = obj.optString("groupName").takeIf { it.isNotBlank() } ?: state.groupName,
                participants = mergeParticipants(
                    old = listOf(selfParticipant.copy(ringing = !selfStillInRoom, connected = selfStillInRoom)),
                    fresh = activeParticipants.filterNot { sameUser(it.id, selfId) } +
                        ringingParticipants.filterNot { sameUser(it.id, selfId) },
                ),
            )
        }
    }

    private fun handleRingExpired(obj: JSONObject) {
        // This is recorded even when the event belongs to another call.
        if (obj.optBoolean("isGroup", false)) rememberActiveGroupVoice(obj)
        if (!isCurrentCall(obj)) return
        val activeIds = participantsFrom(obj.optJSONArray("participants"), active = true)
            .map { canonical(it.id) }
            .toSet()
        _state.update { state ->
            state.copy(participants = state.participants.filter { it.self || activeIds.contains(canonical(it.id)) })
        }
    }

    private fun handleServerError(obj: JSONObject) {
        val code = obj.optString("error")
        if (code == "call_already_active" || code == "already_in_call") {
            parseActiveGroupVoice(obj)?.let { parsed ->
                _activeGroupVoices.update { map -> map + (parsed.roomId to parsed) }
            }
            val callId = obj.optString("callId").trim()
            val current = _state.value
            // Прямой звонок без групповой комнаты не переводим в подключение к идущему звонку.
            if (callId.isNotBlank() &&
                current.phase in setOf(VoiceCallPhase.Outgoing, VoiceCallPhase.Connecting, VoiceCallPhase.Prompt, VoiceCallPhase.Idle) &&
                (current.isGroup || obj.optBoolean("isGroup") || !current.roomId.isNullOrBlank())
            ) {
                pendingJoinCallId = callId
                _state.update { state ->
                    state.copy(
                        phase = VoiceCallPhase.Connecting,
                        role = "joiner",
                        callId = callId,
                        roomId = obj.optString("roomId").takeIf { it.isNotBlank() } ?: state.roomId,
                        isGroup = true,
                        groupName = obj.optString("groupName").takeIf { it.isNotBlank() } ?: state.groupName,
                        error = null,
                    )
                }
                // The server reported a call already in progress, so the client accepts that call
                // instead of showing an error; the return skips the reset below.
                socket.send("call_accept") { put("callId", callId) }
                return
            }
            // In Idle with no call id there is nothing to join or reset.
            if (current.phase == VoiceCallPhase.Idle && callId.isBlank()) return
        }
        if (_state.value.phase == VoiceCallPhase.Idle) return
        // While signaling loss is being handled, call_not_found does not reset the call.
        if (code == "call_not_found" && signalingLostJob?.isActive == true) return
        val message = when (code) {
            "peer_offline" -> "Собеседник не в сети"
            "peer_busy" -> "Собеседник уже разговаривает"
            "friends_only" -> "Звонить можно только друзьям"
            "already_in_call" -> "Вы уже участвуете в звонке"
            "call_not_found" -> "Звонок уже завершён"
            "call_already_active" -> "В группе уже идёт звонок"
            else -> return
        }
        resetCall(message)
    }

    private fun markPeerConnected(peerId: String) {
        val session = sessions[peerId]
        if (session != null) {
            session.connected = true
            // Фиксируем факт того, что этот peer-link поднимался хоть раз.
            session.everConnected = true
            // A successful connect clears any pending recovery so a later drop starts counting
            // from zero.
            session.recoveryAttempts = 0
            session.recoveryJob?.cancel()
            session.recoveryJob = null
            // Пир поднялся — применяем битрейт голосового отправителя.
            applyVoiceSenderBitrate(session)
        }
        // In a group call the connect watchdog keeps running after one peer connects; only a
        // direct call cancels it here.
        if (_state.value.isGroup) Unit
        else {
            connectWatchJob?.cancel()
            connectWatchJob = null
        }
        _state.update { state ->
            val connectedAt = state.connectedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            state.copy(
                phase = VoiceCallPhase.Active,
                connectedAt = connectedAt,
                participants = state.participants.map { participant ->
                    if (sameUser(participant.id, peerId)) {
                        participant.copy(ringing = false, connected = true)
                    } else {
                        participant
                    }
                },
            )
        }
    }

    private fun markPeerDisconnected(peerId: String) {
        sessions[peerId]?.connected = false
        _state.update { state ->
            state.copy(
                participants = state.participants.map { participant ->
                    if (sameUser(participant.id, peerId)) {
                        // Сбрасываем connected и два следующих за ним флага участника.
                        participant.copy(participant.id, participant.nick, participant.self, participant.ringing, false, false, false)
                    } else {
                        participant
                    }
                },
            )
        }
    }

    private fun markCallActive() {
        _state.update { state ->
            val connectedAt = state.connectedAt.takeIf { it > 0L } ?: System.currentTimeMillis()
            state.copy(phase = VoiceCallPhase.Active, connectedAt = connectedAt)
        }
    }

    private fun attachRemoteTrack(peerId: String, session: PeerSession, receivedTrack: AudioTrack) {
        session.remoteTrack = receivedTrack
        // Deafen disables the incoming track instead of muting the volume, so the stored volume is
        // kept.
        receivedTrack.setEnabled(!prefs.voiceDeafen)
        receivedTrack.setVolume(prefs.voiceOutVolume.toDouble())
        markPeerConnected(peerId)
    }

    /**
     * Оценка видеотрека пира: завершённый трек — -1, иначе вес по направлению
     * его трансивера плюс 1, если трек включён.
     */
    private fun videoReceiverScore(session: PeerSession, track: VideoTrack): Int {
        if (track.state() == MediaStreamTrack.State.ENDED) return -1
        // The receiver's track is matched by equality, so a track with no matching transceiver
        // scores as if it had no direction: 1, or 2 when enabled.
        val transceiver = session.pc.transceivers.firstOrNull { it.receiver.track() == track }
        val live = when (transceiver?.currentDirection) {
            RtpTransceiver.RtpTransceiverDirection.SEND_RECV, RtpTransceiver.RtpTransceiverDirection.SEND_ONLY -> 20
            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY -> 5
            else -> 1
        }
        // Worked values: SEND_RECV and enabled gives 21, RECV_ONLY and disabled gives 5, an ended
        // track gives -1, so an ended track always ranks lowest.
        return live + if (track.enabled()) 1 else 0
    }

}
