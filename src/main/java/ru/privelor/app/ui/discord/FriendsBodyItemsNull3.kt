package ru.privelor.app.ui.discord

object FriendsBodyItemsNull3 : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null.
     */
    override fun invoke(index: Any?) = null
}
