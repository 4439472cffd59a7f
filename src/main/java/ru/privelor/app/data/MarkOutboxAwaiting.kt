/*
 * Marks a local message as awaiting, taking the room from the outbox entry.
 */
package ru.privelor.app.data

internal suspend fun DiscordController.markOutboxAwaiting(localId: String, entry: ChatOutbox.Entry) {
    markLocalAwaiting(localId, entry.roomId)
}
