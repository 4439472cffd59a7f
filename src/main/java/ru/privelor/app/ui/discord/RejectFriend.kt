/*
 * Adapts a DiscordController into a (String) -> Unit function that forwards each user ID to
 * rejectFriend.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class RejectFriend(private val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(userId: String) = receiver.rejectFriend(userId)
}
