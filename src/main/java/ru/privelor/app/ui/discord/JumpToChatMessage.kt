/*
 * Adapts a DiscordController into a (String) -> Unit function that forwards each message ID to
 * jumpToChatMessage.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class JumpToChatMessage(private val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(messageId: String) = receiver.jumpToChatMessage(messageId)
}
