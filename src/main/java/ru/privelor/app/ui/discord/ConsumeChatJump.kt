/*
 * Exposes a DiscordController's consumeChatJump as a no-argument () -> Unit function value.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class ConsumeChatJump(private val receiver: DiscordController) : () -> Unit {
    override fun invoke() = receiver.consumeChatJump()
}
