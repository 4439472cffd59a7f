package ru.privelor.app.data

import kotlinx.coroutines.flow.update

internal suspend fun DiscordController.uploadFailure(localId: String, entry: ChatOutbox.Entry, e: Exception) {
    // Clears upload, outbox entry and voice file before surfacing the error.
    removeLocalUpload(localId)
    chatOutbox.remove(entry.clientId)
    deleteOutboxVoice(entry.clientId)
    _state.update { it.copy(error = outboxErrorText(e, entry)) }
}
