package ru.privelor.app.data

import kotlinx.coroutines.flow.update

/** Применяет сообщения DM к открытому каналу, пока в ленте только локальные сообщения. */
fun DiscordController.applyOpenDm(
    channelId: String,
    next: List<AuraMessage>,
) {
    // Канал уже сменился — ничего не применяем.
    if (_state.value.room?.id != channelId) return
    reconcileOutbox(next, _state.value.me?.id)
    // The room is checked again inside update because state may change between the two checks.
    _state.update { s ->
        val applyRoomId = channelId
        if (s.room?.id != applyRoomId) return@update s
        // Applies only while every message is "local:", including an empty feed, so server history
        // is never replaced.
        if (!s.messages.all { it.id.startsWith("local:") }) return@update s
        val withOutbox = stitchOutbox(applyRoomId, next)
        withResolvedUnreadDivider(s.copy(messages = withOutbox), applyRoomId, next)
    }
}
