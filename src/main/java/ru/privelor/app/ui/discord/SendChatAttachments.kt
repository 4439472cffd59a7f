/*
 * Adapts a DiscordController into a (List<Uri>) -> Unit function that hands the whole Uri list to
 * sendChatAttachments in one call.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import ru.privelor.app.data.DiscordController

internal class SendChatAttachments(private val receiver: DiscordController) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) = receiver.sendChatAttachments(uris)
}
