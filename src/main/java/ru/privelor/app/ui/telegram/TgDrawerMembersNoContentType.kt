/*
 * Returns null for any member, so members get no distinct content type.
 */
package ru.privelor.app.ui.telegram

internal object TgDrawerMembersNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

}
