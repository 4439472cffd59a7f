/*
 * Sends one in-chat search, unless a newer request replaced this one or another room opened while
 * it waited.
 */
package ru.privelor.app.data

import kotlinx.coroutines.delay

internal suspend fun DiscordController.runChatSearch(
    immediate: Boolean,
    requestId: String,
    roomId: String,
    trimmed: String,
    sort: String,
) {
    // The 180 ms wait debounces keystrokes; a sort change skips it.
    if (!immediate) delay(180)
    if (chatSearchRequestId != requestId) return
    if (_state.value.room?.id != roomId) return
    socket.send("search_messages") {
        put("roomId", roomId)
        put("query", trimmed.take(200))
        put("sort", sort)
        put("requestId", requestId)
        put("limit", 100)
    }
}
