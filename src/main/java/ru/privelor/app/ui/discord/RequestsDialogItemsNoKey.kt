/*
 * Content type function that gives null for every request user.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

internal object RequestsDialogItemsNoKey : (AuraUser) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: AuraUser): Any? = null
}
