/*
 * Adapts a DiscordController into a three-String function that passes the message ID, source chat
 * ID and target chat ID, in that order, to forwardMessage.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class ForwardMessage(private val receiver: DiscordController) : (String, String, String) -> Unit {
    override fun invoke(messageId: String, fromChatId: String, toChatId: String) = receiver.forwardMessage(messageId, fromChatId, toChatId)
}
