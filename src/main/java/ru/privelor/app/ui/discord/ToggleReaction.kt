/*
 * Adapts a DiscordController into a two-String function that passes the message ID first and the
 * emoji second to toggleReaction.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class ToggleReaction(private val receiver: DiscordController) : (String, String) -> Unit {
    override fun invoke(messageId: String, emoji: String) = receiver.toggleReaction(messageId, emoji)
}
