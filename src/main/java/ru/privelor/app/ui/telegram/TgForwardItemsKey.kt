/*
 * Turns an item-based key lambda into an index-based one by reading items[index].
 */
package ru.privelor.app.ui.telegram

class TgForwardItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
