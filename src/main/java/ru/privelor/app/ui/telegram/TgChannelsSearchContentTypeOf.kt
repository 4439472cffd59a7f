/*
 * Turns an item-based content-type function into an index-based one via items[index].
 */
package ru.privelor.app.ui.telegram

internal class TgChannelsSearchContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
