/*
 * Adapts a controller into a two-argument callback passing a message id and a nullable channel id
 * to requestMessageReaders.
 */
package ru.privelor.app.ui.telegram


import ru.privelor.app.data.DiscordController

internal class RequestMessageReadersReference(
    private val receiver: DiscordController,
) : Function2<String, String?, Unit> {
    override fun invoke(messageId: String, channelId: String?) {
        receiver.requestMessageReaders(messageId, channelId)
    }
}
