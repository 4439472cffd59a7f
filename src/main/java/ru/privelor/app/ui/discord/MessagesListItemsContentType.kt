/*
 * Maps a list index to the content type of the item at that index.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraDm

internal class MessagesListItemsContentType(
    private val contentType: (AuraDm) -> Any?,
    private val items: List<AuraDm>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
