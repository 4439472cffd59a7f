/*
 * Turns a grid index into the content type of the item at that index.
 */
package ru.privelor.app.ui.telegram

internal class TgReactionsItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
