/*
 * Adapts an item-based contentType lambda to the index-based form by looking up items[index].
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

class FriendsBodyItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<AuraUser>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
