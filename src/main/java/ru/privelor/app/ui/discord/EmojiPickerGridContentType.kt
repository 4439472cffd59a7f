/*
 * Turns a per-item contentType function into an index-based one by reading items[index].
 */
package ru.privelor.app.ui.discord

internal class EmojiPickerGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
