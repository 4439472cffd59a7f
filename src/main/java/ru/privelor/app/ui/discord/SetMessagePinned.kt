/*
 * Adapts a DiscordController into a (String, Boolean) -> Unit function that passes a message ID
 * and the desired pinned flag to setMessagePinned.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class SetMessagePinned(private val receiver: DiscordController) : (String, Boolean) -> Unit {
    override fun invoke(messageId: String, pinned: Boolean) = receiver.setMessagePinned(messageId, pinned)
}
