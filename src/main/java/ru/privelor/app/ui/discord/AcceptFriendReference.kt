/*
 * Wraps a DiscordController so its acceptFriend can be passed around as a plain (String) -> Unit
 * callback.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class AcceptFriendReference(
	private val receiver: DiscordController,
) : (String) -> Unit {

	override fun invoke(p1: String) {
		receiver.acceptFriend(p1)
	}
}
