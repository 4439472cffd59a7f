/*
 * Index-to-key adapter that returns key applied to items[index].
 */
package ru.privelor.app.ui.discord

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
