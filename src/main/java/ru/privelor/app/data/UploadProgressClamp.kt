/*
 * Reports upload progress clamped to 0.02–0.99, so 0 shows as 0.02 and 1.0 shows as 0.99.
 */
package ru.privelor.app.data

internal suspend fun DiscordController.uploadProgressClamp(localId: String, progress: Float, entry: ChatOutbox.Entry) {
    updateUploadProgress(localId, progress.coerceIn(0.02f, 0.99f), entry.roomId)
}
