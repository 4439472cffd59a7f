/*
 * Turns an item-to-key function into an index-to-key function.
 */
package ru.privelor.app.ui.discord

internal class GridItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
