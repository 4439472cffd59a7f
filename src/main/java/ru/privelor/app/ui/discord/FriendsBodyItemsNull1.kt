package ru.privelor.app.ui.discord

/**
 * Ignores its argument and always returns null.
 */
object FriendsBodyItemsNull1 : (Any?) -> Nothing? {
    override fun invoke(index: Any?) = null
}
