/*
 * Maps a list index to key applied to the pin there.
 */
package ru.privelor.app.ui.telegram

internal class TgDrawerPinsKeyLookup(
    private val key: (Any?) -> Any, private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])

}
