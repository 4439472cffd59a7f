/*
 * A single-string callback that passes its argument unchanged to receiver.deleteMessage.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class DeleteMessageAction(val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.deleteMessage(p1);
    }
}
