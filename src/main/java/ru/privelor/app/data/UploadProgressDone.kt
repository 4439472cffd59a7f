/*
 * Reports progress at 0.99, the clamp's upper bound, for the entry's room.
 */
package ru.privelor.app.data

internal suspend fun DiscordController.uploadProgressDone(localId: String, entry: ChatOutbox.Entry) {
    updateUploadProgress(localId, 0.99f, entry.roomId)
}
