/*
 * Binds an open callback to one user; invoking it passes the whole user object.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

internal class FriendsBodyOpenFriendAction(
    private val onOpenFriend: (AuraUser) -> Unit,
    private val user: AuraUser
) : () -> Unit {
    override fun invoke() {
        onOpenFriend(user)
    }
}
