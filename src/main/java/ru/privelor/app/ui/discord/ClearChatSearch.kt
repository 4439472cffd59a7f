/*
 * Exposes a DiscordController's clearChatSearch as a no-argument () -> Unit function value.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class ClearChatSearch(private val receiver: DiscordController) : () -> Unit {
    override fun invoke() = receiver.clearChatSearch()
}
