/*
 * Maps a grid index to its item's content type through contentType.
 */
package ru.privelor.app.ui.discord

internal class GridItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
