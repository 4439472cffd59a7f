/*
 * Adapts a key function that takes an index and a message into one that takes only an index.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraMessage

private class IndexedItemKey(
    private val key: (Int, AuraMessage) -> Any,
    private val items: List<AuraMessage>
) : (Int) -> Any {
    /**
     * An index outside items throws before the key function runs.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
