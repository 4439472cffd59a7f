/*
 * Turns a per-item key function into an index-based one via items[index].
 */
package ru.privelor.app.ui.discord

internal class EmojiPickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
