/*
 * Index-to-content-type adapter that resolves items[index], then applies contentType.
 */
package ru.privelor.app.ui.discord

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
