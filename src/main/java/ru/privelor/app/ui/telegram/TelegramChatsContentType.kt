/*
 * Maps a list index to the content type of the DM at that index.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraDm

internal class TelegramChatsContentType(
    private val contentType: (AuraDm) -> Any?,
    private val items: List<AuraDm>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
