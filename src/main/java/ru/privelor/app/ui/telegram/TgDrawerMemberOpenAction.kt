/*
 * Binds one member to onOpenMember as an action that takes no arguments.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraUser

internal class TgDrawerMemberOpenAction(
    private val onOpenMember: (AuraUser) -> Unit, private val user: AuraUser
) : () -> Unit {
    override fun invoke() { onOpenMember(user) }

}
