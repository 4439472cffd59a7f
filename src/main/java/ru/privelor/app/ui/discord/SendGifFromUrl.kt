/*
 * Adapts a DiscordController into a two-String function that passes the GIF URL first and the
 * caption second to sendGifFromUrl.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class SendGifFromUrl(private val receiver: DiscordController) : (String, String) -> Unit {
    override fun invoke(url: String, caption: String) = receiver.sendGifFromUrl(url, caption)
}
