/*
 * Adapts a controller into a no-argument callback that clears the unread divider.
 */
package ru.privelor.app.ui.telegram


import ru.privelor.app.data.DiscordController

internal class ClearUnreadDividerReference(
    private val receiver: DiscordController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.clearUnreadDivider()
    }
}
