/*
 * Turns a grid index into the key of the item at that index.
 */
package ru.privelor.app.ui.telegram

internal class TgReactionsItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
