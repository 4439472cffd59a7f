package ru.privelor.app.data

internal suspend fun DiscordController.uploadFailure(localId: String, entry: ChatOutbox.Entry, e: Exception) {
    // Clears outbox entry, voice file and upload before surfacing the error.
    chatOutbox.remove(entry.clientId)
    deleteOutboxVoice(entry.clientId)
    removeLocalUploadAndNotify(localId, outboxErrorText(e, entry))
}
