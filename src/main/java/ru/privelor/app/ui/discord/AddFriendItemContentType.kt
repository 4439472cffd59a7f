/*
 * Turns a content-type function on users into one on list positions by looking up the user at that
 * index in the list.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

internal class AddFriendItemContentType(
	private val `$contentType`: (AuraUser) -> Any?,
	private val `$items`: List<AuraUser>,
) : (Int) -> Any? {

	override fun invoke(p1: Int): Any? {
		return `$contentType`(`$items`[p1])
	}
}
