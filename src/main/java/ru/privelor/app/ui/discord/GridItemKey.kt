/*
 * Adapts a per-item key function to index form, returning key(items[index]) for the lazy grid.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraEmojiItem

internal class GridItemKey(
    private val key: (AuraEmojiItem) -> Any,
    private val items: List<AuraEmojiItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
