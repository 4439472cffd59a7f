/*
 * Adapts a DiscordController into a (String) -> Unit function that forwards each message ID to
 * deleteMessage.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class DeleteMessage(private val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(messageId: String) = receiver.deleteMessage(messageId)
}
