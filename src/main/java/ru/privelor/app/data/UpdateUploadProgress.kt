/*
 * Forwards an upload's progress to its local message in the open room.
 */
package ru.privelor.app.data

internal suspend fun DiscordController.updateUploadProgress(
    localId: String,
    progress: Float,
    roomId: String,
) {
    updateLocalUploadProgress(localId, progress, roomId)
}
