/*
 * Content type function that gives null for every direct-message item.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraDm

internal object MessagesListItemsNoKey : (AuraDm) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: AuraDm): Any? = null
}
