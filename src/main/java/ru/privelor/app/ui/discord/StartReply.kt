/*
 * Adapts a DiscordController into an (AuraMessage) -> Unit function that passes the chosen message
 * object itself, not its ID, to startReply.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.DiscordController

internal class StartReply(private val receiver: DiscordController) : (AuraMessage) -> Unit {
    override fun invoke(message: AuraMessage) = receiver.startReply(message)
}
