/*
 * Adapts a per-item content-type function to an index-based one by looking up items[index].
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraEmojiItem

internal class GridItemContentTypeProvider(
    private val contentType: (AuraEmojiItem) -> Any?,
    private val items: List<AuraEmojiItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
