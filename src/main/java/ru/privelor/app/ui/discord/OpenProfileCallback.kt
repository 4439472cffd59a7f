/*
 * Opens the author's profile, preferring the avatar in avatarsByUserId, then the message's own,
 * then an empty string.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraMessage

class OpenProfileCallback(
    private val onOpenProfile: (String, String, String) -> Unit,
    private val msg: AuraMessage,
    private val avatarsByUserId: Map<String, String>,
) : () -> Unit {

    override fun invoke() {
        onOpenProfile(
            msg.userId,
            msg.nick,
            avatarsByUserId[msg.userId] ?: msg.avatarUrl.orEmpty(),
        )
    }
}
