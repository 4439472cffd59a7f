/*
 * Returns null for any pin, so pins get no distinct content type.
 */
package ru.privelor.app.ui.telegram

internal object TgDrawerPinsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

}
