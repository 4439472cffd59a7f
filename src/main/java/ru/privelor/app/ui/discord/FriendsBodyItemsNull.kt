/*
 * A function that ignores its argument and always returns null.
 */
package ru.privelor.app.ui.discord

object FriendsBodyItemsNull : (Any?) -> Nothing? {
    override fun invoke(index: Any?) = null
}
