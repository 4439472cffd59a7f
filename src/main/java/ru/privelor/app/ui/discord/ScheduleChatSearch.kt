/*
 * Adapts a DiscordController into a (String) -> Unit function that forwards each query string
 * unchanged to scheduleChatSearch.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class ScheduleChatSearch(private val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(query: String) = receiver.scheduleChatSearch(query)
}
