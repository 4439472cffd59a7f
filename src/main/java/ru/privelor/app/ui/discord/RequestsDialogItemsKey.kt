/*
 * Maps a list index to the key of the request user there.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

internal class RequestsDialogItemsKey(
    private val key: (AuraUser) -> Any,
    private val items: List<AuraUser>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
