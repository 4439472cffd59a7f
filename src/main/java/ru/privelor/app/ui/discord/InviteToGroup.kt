/*
 * Adapts a DiscordController into a (String) -> Unit function that forwards each user ID to
 * inviteToGroup.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class InviteToGroup(private val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(userId: String) = receiver.inviteToGroup(userId)
}
