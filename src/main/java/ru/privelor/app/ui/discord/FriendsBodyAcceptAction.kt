/*
 * Binds an accept callback to one user; invoking it passes that user's id.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

internal class FriendsBodyAcceptAction(
    private val onAccept: (String) -> Unit,
    private val user: AuraUser
) : () -> Unit {
    override fun invoke() {
        onAccept(user.id)
    }
}
