/*
 * Wraps a DiscordController so its sendFriendRequestToUser can be passed as a callback that takes
 * the chosen user.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.DiscordController

internal class SendFriendRequestToUserReference(
	private val receiver: DiscordController,
) : (AuraUser) -> Unit {

	override fun invoke(p1: AuraUser) {
		receiver.sendFriendRequestToUser(p1)
	}
}
