/*
 * Item-to-key function that returns null for every item it receives.
 */
package ru.privelor.app.ui.discord

internal object NullGridItemKey : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
