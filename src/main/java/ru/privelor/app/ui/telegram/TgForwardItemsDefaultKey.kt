/*
 * Key function that returns null for every input value.
 */
package ru.privelor.app.ui.telegram

object TgForwardItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
