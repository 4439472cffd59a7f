/*
 * Adapts a controller into a channel-id callback that forwards to ensureLiveUnreadDivider for that
 * channel.
 */
package ru.privelor.app.ui.telegram


import ru.privelor.app.data.DiscordController

internal class EnsureLiveUnreadDividerReference(
    private val receiver: DiscordController,
) : Function1<String, Unit> {
    override fun invoke(channelId: String) {
        receiver.ensureLiveUnreadDivider(channelId)
    }
}
