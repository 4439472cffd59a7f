/*
 * Opens the given channel through the controller as an unread channel; a null or blank id does
 * nothing.
 */
package ru.privelor.app.ui

import ru.privelor.app.data.DiscordController

internal fun openInitialChannel(openChannelId: String?, controller: DiscordController) {
    val channelId = openChannelId?.takeIf { it.isNotBlank() } ?: return
    controller.openUnreadChannel(channelId)
}
