/*
 * Sends a queued entry with its finished upload through sendOutgoingChat, and the callback adds
 * attachment fields to the message JSON.
 */
package ru.privelor.app.data

internal suspend fun DiscordController.sendOutboxEntry(entry: ChatOutbox.Entry, ready: ChatUploadResult): Boolean {
    return sendOutgoingChat(
        plain = entry.text,
        replyToId = entry.replyTo?.id,
        attachment = ready,
        targetRoom = entry.roomId,
        clientId = entry.clientId,
    ) { obj ->
        applyChatAttachments(entry, ready, obj)
    }
}
