/*
 * Adapts a DiscordController into a (String) -> Unit function that forwards each sort value to
 * setChatSearchSort.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class SetChatSearchSort(private val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(sort: String) = receiver.setChatSearchSort(sort)
}
