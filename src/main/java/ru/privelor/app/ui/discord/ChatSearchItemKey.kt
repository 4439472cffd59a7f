package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraMessage

/**
 * Turns a key function on messages into one on list positions by reading the message at that
 * index.
 */
internal class ChatSearchItemKey(
	private val `$key`: (AuraMessage) -> Any,
	private val `$items`: List<AuraMessage>,
) : (Int) -> Any {

	override fun invoke(p1: Int): Any {
		return `$key`(`$items`[p1])
	}
}
