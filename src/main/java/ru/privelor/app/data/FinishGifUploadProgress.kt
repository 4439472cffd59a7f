/*
 * Moves a GIF's local message to 99% progress, since there is nothing to upload.
 */
package ru.privelor.app.data

internal suspend fun DiscordController.finishGifUploadProgress(
    localId: String,
    roomId: String,
) {
    updateUploadProgress(localId, 0.99f, roomId)
}
