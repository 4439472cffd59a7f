/*
 * Exposes a DiscordController's clearReply as a no-argument () -> Unit function value.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class ClearReply(private val receiver: DiscordController) : () -> Unit {
    override fun invoke() = receiver.clearReply()
}
