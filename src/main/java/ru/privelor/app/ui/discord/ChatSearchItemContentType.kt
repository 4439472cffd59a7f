/*
 * Turns a content-type function on messages into one on list positions by reading the message at
 * that index.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraMessage

internal class ChatSearchItemContentType(
	private val `$contentType`: (AuraMessage) -> Any?,
	private val `$items`: List<AuraMessage>,
) : (Int) -> Any? {

	override fun invoke(p1: Int): Any? {
		return `$contentType`(`$items`[p1])
	}
}
