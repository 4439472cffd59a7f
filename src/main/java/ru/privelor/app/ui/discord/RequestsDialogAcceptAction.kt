/*
 * Wraps an accept callback as a no-argument action bound to one user's id.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraUser

internal class RequestsDialogAcceptAction(
    private val onAccept: (String) -> Unit,
    private val user: AuraUser,
) : () -> Unit {
    override fun invoke(): Unit = onAccept(user.id)
}
