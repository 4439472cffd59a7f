/*
 * Adapts a controller into a no-argument callback that calls consumeChatJump on it.
 */
package ru.privelor.app.ui.telegram


import ru.privelor.app.data.DiscordController

internal class ConsumeChatJumpReference(
    private val receiver: DiscordController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.consumeChatJump()
    }
}
