/*
 * Wraps a DiscordController so its sendFriendRequest can be passed as a () -> Unit callback.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class SendFriendRequestReference(
	private val receiver: DiscordController,
) : () -> Unit {

	override fun invoke() {
		receiver.sendFriendRequest()
	}
}
