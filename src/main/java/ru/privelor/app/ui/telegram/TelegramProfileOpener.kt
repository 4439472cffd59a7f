/*
 * Opens the sender's profile with user id, nick and avatar when invoked, and does nothing if the
 * message's user id is blank.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraMessage

internal class TelegramProfileOpener(
    private val displayMsg: AuraMessage,
    private val onOpenProfile: (String, String, String?) -> Unit,
    private val senderAvatar: String?,
) : () -> Unit {
    override fun invoke() {
        if (displayMsg.userId.isNotBlank()) onOpenProfile(displayMsg.userId, displayMsg.nick, senderAvatar)
    }
}
