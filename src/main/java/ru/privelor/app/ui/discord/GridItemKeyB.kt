/*
 * Same index-to-item key adapter as GridItemKey: each call returns key(items[index]).
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraEmojiItem

internal class GridItemKeyB(
    private val key: (AuraEmojiItem) -> Any,
    private val items: List<AuraEmojiItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
