/*
 * Maps a list index to the content type of the request user at that index.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

internal class RequestsDialogItemsContentType(
    private val contentType: (AuraUser) -> Any?,
    private val items: List<AuraUser>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
