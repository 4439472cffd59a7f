/*
 * Turns an index into a key by looking up the item and applying the key function.
 */
package ru.privelor.app.ui.telegram

internal class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
