/*
 * Wraps a DiscordController as a (String) -> Unit function that passes each user ID to
 * acceptFriend.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class AcceptFriend(private val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(userId: String) = receiver.acceptFriend(userId)
}
