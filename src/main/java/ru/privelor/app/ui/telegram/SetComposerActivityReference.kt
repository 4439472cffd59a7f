/*
 * Adapts a controller into a callback reporting whether the composer is active in a given channel.
 */
package ru.privelor.app.ui.telegram


import ru.privelor.app.data.DiscordController

internal class SetComposerActivityReference(
    private val receiver: DiscordController,
) : Function2<String, Boolean, Unit> {
    override fun invoke(channelId: String, active: Boolean) {
        receiver.setComposerActivity(channelId, active)
    }
}
