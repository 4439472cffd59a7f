package ru.privelor.app.data

/**
 * Same clamp: the bar never reads empty or complete from here.
 */
internal suspend fun DiscordController.uploadProgressClampAgain(localId: String, progress: Float, entry: ChatOutbox.Entry) {
    updateUploadProgress(localId, progress.coerceIn(0.02f, 0.99f), entry.roomId)
}
