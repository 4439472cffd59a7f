/*
 * Maps a list index to the content type of the user at that index.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraUser

internal class TgPeopleSearchContentType(
    private val contentType: (AuraUser) -> Any?,
    private val items: List<AuraUser>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
