/*
 * Adapts a DiscordController into a two-String function that passes the message ID and new text to
 * editMessage.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class EditMessage(private val receiver: DiscordController) : (String, String) -> Unit {
    override fun invoke(messageId: String, text: String) = receiver.editMessage(messageId, text)
}
