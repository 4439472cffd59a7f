/*
 * Adapts a DiscordController into a (String) -> Unit function that forwards each invite ID to
 * declineGroupInvite.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class DeclineGroupInvite(private val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(inviteId: String) = receiver.declineGroupInvite(inviteId)
}
