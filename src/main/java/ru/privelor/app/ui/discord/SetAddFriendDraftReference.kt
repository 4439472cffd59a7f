/*
 * Wraps a DiscordController so its setAddFriendDraft can be passed as a (String) -> Unit callback.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class SetAddFriendDraftReference(
	private val receiver: DiscordController,
) : (String) -> Unit {

	override fun invoke(p1: String) {
		receiver.setAddFriendDraft(p1)
	}
}
