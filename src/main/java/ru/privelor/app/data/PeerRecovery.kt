/*
 * Runs recovery for one peer link: after the initial delay it makes two attempts 5 s apart,
 * stopping as soon as the session is replaced or connected or the call is Idle. In a group only
 * the side whose canonical id sorts higher sends an ICE-restart offer; in 1:1 the caller re-offers
 * with ICE restart and the callee asks for an offer. Afterwards a group call only reports an
 * error, a 1:1 link that never connected while the call is not Active hangs up and resets, and any
 * other 1:1 link reports and schedules new recovery 8 s later.
 */
package ru.privelor.app.data

import kotlinx.coroutines.delay
import ru.privelor.app.data.VoiceCallManager.PeerSession

internal suspend fun VoiceCallManager.runPeerRecovery(initialDelayMs: Long, peerId: String, session: PeerSession) {
    delay(initialDelayMs)
    // Две попытки восстановления с паузой 5 секунд.
    repeat(2) {
        if (sessions[peerId] !== session || session.connected) return
        val current = _state.value
        if (current.phase == VoiceCallPhase.Idle) return
        session.recoveryAttempts += 1
        when {
            current.isGroup -> {
                if (canonical(selfId) > canonical(peerId)) {
                    createOffer(session, true)
                }
            }
            current.role == "caller" -> createOffer(session, true)
            !current.callId.isNullOrBlank() -> socket.send("call_request_offer") { put("callId", current.callId) }
        }
        delay(5_000)
    }
    val current = _state.value
    if (sessions[peerId] !== session || session.connected) return
    if (current.phase == VoiceCallPhase.Idle) return
    if (current.isGroup) {
        reportCallError("Не удалось восстановить связь с ${session.nick}")
        return
    }
    // Соединение ни разу не установилось и звонок не стал активным —
    // завершаем вызов и сбрасываем состояние.
    if (!session.everConnected && current.phase != VoiceCallPhase.Active) {
        val callId = current.callId
        if (callId != null) socket.send("call_hangup") { put("callId", callId) }
        resetCall("Не удалось восстановить соединение")
        return
    }
    // Соединение уже было — сообщаем об обрыве и через 8 секунд повторяем восстановление.
    reportCallError("Связь нестабильная — пробуем снова")
    session.recoveryAttempts = 0
    delay(8_000)
    if (sessions[peerId] === session && !session.connected &&
        _state.value.phase != VoiceCallPhase.Idle
    ) {
        schedulePeerRecovery(peerId, initialDelayMs = 1_500)
    }
}
