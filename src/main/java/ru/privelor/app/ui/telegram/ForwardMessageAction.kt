/*
 * A three-string callback that forwards its arguments in the same order to
 * receiver.forwardMessage.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class ForwardMessageAction(val receiver: DiscordController) : (String, String, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String) {
        receiver.forwardMessage(p1, p2, p3);
    }
}
