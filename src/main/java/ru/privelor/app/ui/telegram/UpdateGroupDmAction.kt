/*
 * Forwards two nullable strings and a flag to receiver.updateGroupDm without checking for null.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class UpdateGroupDmAction(val receiver: DiscordController) : (String?, String?, Boolean) -> Unit {
    override fun invoke(p1: String?, p2: String?, p3: Boolean) {
        receiver.updateGroupDm(p1, p2, p3);
    }
}
