package ru.privelor.app.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class VoiceCallManager(internal val socket: AuraSocket) {

    private var connectWatchJob: Job? = null

    private val _state = MutableStateFlow(VoiceCallState())
    val state: StateFlow<VoiceCallState> = _state

    /**
     * With SupervisorJob, one failed coroutine does not cancel the other watch and recovery jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var selfId: String = ""
    private var selfNick: String = ""

    private val sessions = ConcurrentHashMap<String, PeerSession>()

    private fun handleRinging(message: JSONObject) {
        // A message without a call ID is dropped.
        val callId = message.optString("callId").ifBlank { return }
        val isGroup = message.optBoolean("isGroup", false)
        val ringing = if (isGroup) {
            participantsFrom(message.optJSONArray("ringingPeers"), ringing = true)
        } else {
            val id = message.optString("peerId")
            listOf(
                VoiceCallParticipant(
                    id = id,
                    nick = message.optString("peerNick").ifBlank { "Собеседник" },
                    ringing = true
                )
            ).filter { it.id.isNotBlank() }
        }
        _state.update { old ->
            old.copy(
                phase = if (isGroup) VoiceCallPhase.Connecting else VoiceCallPhase.Outgoing,
                callId = callId,
                roomId = message.optString("roomId").ifBlank { old.roomId },
                // В групповом звонке собеседника нет: подпись даёт название группы.
                peerId = if (isGroup) null else message.optString("peerId"),
                peerNick = if (isGroup) "" else message.optString("peerNick"),
                isGroup = isGroup,
                groupName = message.optString("groupName").ifBlank { old.groupName },
                role = "caller",
                // Из прежнего списка оставляем только себя, к нему добавляем вызываемых.
                participants = mergeParticipants(
                    old.participants.filter { it.self },
                    ringing
                )
            )
        }
        // If video is already on, the media state is announced again for the new call.
        if (isSendingVideo()) sendMediaState()
    }

    private fun handleIncoming(message: JSONObject) {
        // Активный групповой звонок запоминаем, даже если мы сейчас заняты.
        if (message.optBoolean("isGroup", false)) {
            rememberActiveGroupVoice(message)
        }
        val callId = message.optString("callId").ifBlank { return }
        val currentState = _state.value
        // While another call is active, the same call ID arriving again is ignored silently, and
        // any other call is rejected.
        if (currentState.phase != VoiceCallPhase.Idle) {
            if (currentState.callId != callId) {
                socket.send("call_reject") { put("callId", callId) }
            }
            return
        }
        val isGroup = message.optBoolean("isGroup", false)
        val ringing = if (isGroup) {
            participantsFrom(message.optJSONArray("participants"), leaving = true)
        } else {
            val id = message.optString("peerId")
            listOf(
                VoiceCallParticipant(
                    id = id,
                    nick = message.optString("peerNick").ifBlank { "Собеседник" },
                    ringing = true,
                    connected = false
                )
            ).filter { it.id.isNotBlank() }
        }
        // Своя строка в списке участников.
        val meSelf = VoiceCallParticipant(
            id = selfId.ifBlank { "self" },
            nick = selfNick.ifBlank { "Вы" },
            self = true,
            ringing = true
        )
        _state.value = VoiceCallState(
            phase = VoiceCallPhase.Incoming,
            callId = callId,
            roomId = message.optString("roomId").ifBlank { null },
            peerId = message.optString("peerId").ifBlank { null },
            peerNick = message.optString("peerNick"),
            isGroup = isGroup,
            groupName = message.optString("groupName"),
            role = if (isGroup) "joiner" else "callee",
            // Сначала себя, затем остальных.
            participants = listOf(meSelf) + ringing
        )
    }

    private fun handleAccepted(message: JSONObject) {
        if (!isCurrentCall(message)) return
        // If the message omits isGroup, the call keeps its current kind.
        val isGroup = message.optBoolean("isGroup", _state.value.isGroup)
        val acceptedFrom = if (isGroup) {
            participantsFrom(message.optJSONArray("peers"), leaving = false)
        } else {
            listOfNotNull(
                message.optString("peerId").takeIf { it.isNotBlank() }?.let { id ->
                    VoiceCallParticipant(id, message.optString("peerNick").ifBlank { participantNick(id) })
                }
            )
        }
        _state.update { old ->
            old.copy(
                phase = VoiceCallPhase.Connecting,
                callId = message.optString("callId").ifBlank { old.callId },
                roomId = message.optString("roomId").ifBlank { old.roomId },
                peerId = if (isGroup) old.peerId else message.optString("peerId").ifBlank { old.peerId },
                peerNick = if (isGroup) old.peerNick else message.optString("peerNick").ifBlank { old.peerNick },
                isGroup = isGroup,
                role = message.optString("role").ifBlank { old.role },
                participants = mergeParticipants(old.participants, acceptedFrom)
                    .map {
                        // The self entry is checked first, so the accepted-peer branch never
                        // touches it.
                        when {
                            // Себя помечаем подключённым.
                            it.self -> it.copy(ringing = false, connected = true)
                            // Принявшие звонок больше не дозваниваются.
                            acceptedFrom.any { a -> sameUser(a.id, it.id) } -> it.copy(ringing = false)
                            else -> it
                        }
                    }
            )
        }

        if (isSendingVideo()) sendMediaState()
        // Local media must exist before any session is created. If the microphone fails, the whole
        // call is torn down.
        if (!ensureLocalMedia()) {
            resetCall("Не удалось включить микрофон")
            return
        }
        startCallForegroundService()

        val updated = _state.value
        if (updated.isGroup) {
            acceptedFrom.forEach { peer -> createSession(peer.id, peer.nick, true) }
            // When no one else has accepted yet, the group call is marked active at once instead
            // of waiting for a peer.
            if (acceptedFrom.isEmpty()) markCallActive()
        } else {
            val peerId = updated.peerId ?: return

            // In a 1:1 call only the caller makes the offer, so both sides never send offers at
            // the same time.
            val iAmOfferer = updated.role == "caller"
            createSession(peerId, updated.peerNick, makeOffer = iAmOfferer)
        }
        armConnectWatch()
    }

    /** Следит за установкой соединения 1:1 и при задержке повторно запрашивает offer. */
    private fun armConnectWatch() {
        // Any earlier watch is cancelled, so re-arming never leaves two timers running for one
        // call.
        connectWatchJob?.cancel()
        connectWatchJob = null
        val state = _state.value
        // Только для звонков 1:1.
        if (state.isGroup) return
        val callId = state.callId?.takeIf { it.isNotBlank() } ?: return
        if (state.phase == VoiceCallPhase.Idle) return
        connectWatchJob = scope.launch {
            // The first check happens 2.5 s after arming, and the second 10 s after arming (2500 +
            // 7500).
            delay(2500)
            val s1 = _state.value
            if (s1.callId != callId ||
                s1.phase !in setOf(VoiceCallPhase.Connecting, VoiceCallPhase.Outgoing)
            ) return@launch
            val peerId = s1.peerId ?: return@launch
            val session = sessions[peerId] ?: return@launch
            if (session.connected) return@launch
            // The caller retries the offer itself. The callee asks the other side to send a new
            // one.
            if (s1.role == "caller") createOffer(session)
            else socket.send("call_request_offer") { put("callId", callId) }
            // Если соединения всё ещё нет — повтор с ICE restart.
            delay(7_500)
            val s2 = _state.value
            val before2 = sessions[peerId] ?: return@launch
            // This rechecks with the session as it is now. Unlike the first check, it only needs
            // the call to be non-Idle.
            if (s2.callId != callId || s2.phase == VoiceCallPhase.Idle || before2.connected) return@launch
            if (s2.role == "caller") createOffer(before2, iceRestart = true)
            else socket.send("call_request_offer") { put("callId", callId) }
            reportCallError("Соединение долгое — проверяем сеть…")
        }
    }

    /** Запускает восстановление соединения с участником, заменяя прежнюю попытку. */
    internal fun schedulePeerRecovery(peerId: String, initialDelayMs: Long) {
        val session = sessions[peerId] ?: return
        if (session.connected || _state.value.phase == VoiceCallPhase.Idle) return
        session.recoveryJob?.cancel()
        session.recoveryJob = scope.launch {
            delay(initialDelayMs)
            // An identity check, so an offer is never made on a session that was replaced after
            // this recovery was scheduled.
            if (sessions[peerId] !== session || session.connected) return@launch
            if (_state.value.phase == VoiceCallPhase.Idle) return@launch
            createOffer(session, iceRestart = true)
        }
    }

    private fun handlePeerJoined(message: JSONObject) {
        val currentState = _state.value
        if (!currentState.isGroup || !isCurrentCall(message)) return
        val peerId = message.optString("peerId").ifBlank { return }
        // Our own join event is skipped so we never open a session to ourselves.
        if (sameUser(peerId, selfId)) return
        val peerNick = message.optString("peerNick").ifBlank { participantNick(peerId) }
        _state.update { old ->
            old.copy(
                phase = if (old.phase == VoiceCallPhase.Outgoing) VoiceCallPhase.Connecting else old.phase,
                participants = upsertParticipant(
                    old.participants,
                    VoiceCallParticipant(id = peerId, nick = peerNick)
                )
            )
        }
        // Before we accept, a joining peer is only listed. No session is built until the accept
        // arrives.
        if (currentState.phase == VoiceCallPhase.Incoming) return
        // We wait for the newcomer's offer here. The newcomer makes offers to everyone who has
        // already accepted.
        createSession(peerId, peerNick, makeOffer = false)
        sendMediaState()
    }

}
