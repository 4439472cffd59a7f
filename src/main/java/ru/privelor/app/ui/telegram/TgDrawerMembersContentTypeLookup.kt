/*
 * Maps a list index to contentType applied to the member at that index.
 */
package ru.privelor.app.ui.telegram

internal class TgDrawerMembersContentTypeLookup(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])

}
