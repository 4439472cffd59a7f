/*
 * Maps a list index to the key the key function gives that item.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraDm

internal class MessagesListItemsKey(
    private val key: (AuraDm) -> Any,
    private val items: List<AuraDm>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
