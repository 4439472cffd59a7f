package ru.privelor.app.ui.discord

/**
 * A function that ignores its argument and always returns null.
 */
internal class ChatSearchNullItemDefault : (Any?) -> Nothing? {

	override fun invoke(p1: Any?): Nothing? = null
}
