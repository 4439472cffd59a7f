/*
 * A single-string callback that passes its argument straight to receiver.inviteToGroup.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class InviteToGroupAction(val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.inviteToGroup(p1);
    }
}
