/*
 * Binds a cancel callback to one user; invoking it calls the callback with user.id.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

internal class FriendsBodyCancelAction(
    private val onCancel: (String) -> Unit,
    private val user: AuraUser
) : () -> Unit {
    override fun invoke() {
        onCancel(user.id)
    }
}
