package ru.privelor.app.data

/**
 * Same room-scoped awaiting mark as markOutboxAwaiting, for the repeated call site.
 */
internal suspend fun DiscordController.markOutboxAwaitingAgain(localId: String, entry: ChatOutbox.Entry) {
    markLocalAwaiting(localId, entry.roomId)
}
