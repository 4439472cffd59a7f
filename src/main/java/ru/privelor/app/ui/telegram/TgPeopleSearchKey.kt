/*
 * Turns an index into the key of the user at that index.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraUser

internal class TgPeopleSearchKey(
    private val key: (AuraUser) -> Any,
    private val items: List<AuraUser>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
