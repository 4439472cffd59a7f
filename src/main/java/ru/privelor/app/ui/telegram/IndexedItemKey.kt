/*
 * Builds a list key by index, passing both the index and its item.
 */
package ru.privelor.app.ui.telegram

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
