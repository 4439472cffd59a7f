package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

/**
 * Turns a key function on users into one on list positions by reading the user at that index.
 */
internal class AddFriendItemKey(
	private val `$key`: (AuraUser) -> Any,
	private val `$items`: List<AuraUser>,
) : (Int) -> Any {

	override fun invoke(p1: Int): Any {
		return `$key`(`$items`[p1])
	}
}
