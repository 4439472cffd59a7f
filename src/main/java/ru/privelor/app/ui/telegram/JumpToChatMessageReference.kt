/*
 * Adapts a controller into a message-id callback that forwards to jumpToChatMessage unchanged.
 */
package ru.privelor.app.ui.telegram


import ru.privelor.app.data.DiscordController

internal class JumpToChatMessageReference(
    private val receiver: DiscordController,
) : Function1<String, Unit> {
    override fun invoke(messageId: String) {
        receiver.jumpToChatMessage(messageId)
    }
}
