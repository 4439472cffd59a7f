/*
 * Adapts a DiscordController into a (Uri) -> Unit function that passes one attachment Uri to
 * sendChatAttachment.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import ru.privelor.app.data.DiscordController

internal class SendChatAttachment(private val receiver: DiscordController) : (Uri) -> Unit {
    override fun invoke(uri: Uri) = receiver.sendChatAttachment(uri)
}
