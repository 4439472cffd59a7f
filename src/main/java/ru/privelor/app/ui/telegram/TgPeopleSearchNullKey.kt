/*
 * A key function that returns null for every item.
 */
package ru.privelor.app.ui.telegram

internal object TgPeopleSearchNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
