package ru.privelor.app.data

import kotlinx.coroutines.flow.update

/** Показать кэш DM, если открыт чат с [userId] и лента ещё пуста. */
fun DiscordController.applyCachedDm(
    userId: String,
    cached: List<AuraMessage>,
    cachedRoomId: String,
) {
    if (_state.value.chatPeerId != userId) return
    if (cached.isEmpty()) return
    _state.update { s ->
        if (s.chatPeerId != userId || s.messages.isNotEmpty()) return@update s
        withResolvedUnreadDivider(s.copy(messages = cached), cachedRoomId, cached)
    }
}
