/*
 * Fills a (List<Uri>) -> Unit slot by passing the list to receiver.sendChatAttachments.
 */
package ru.privelor.app.ui.telegram

import android.net.Uri

import ru.privelor.app.data.DiscordController

internal class SendChatAttachmentsAction(val receiver: DiscordController) : (List<Uri>) -> Unit {
    override fun invoke(p1: List<Uri>) {
        receiver.sendChatAttachments(p1);
    }
}
