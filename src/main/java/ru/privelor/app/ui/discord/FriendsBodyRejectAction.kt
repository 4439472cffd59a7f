/*
 * Binds a reject callback to one user; invoking it passes that user's id.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

internal class FriendsBodyRejectAction(
    private val onReject: (String) -> Unit,
    private val user: AuraUser
) : () -> Unit {
    override fun invoke() {
        onReject(user.id)
    }
}
