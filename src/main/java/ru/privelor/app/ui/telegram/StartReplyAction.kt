/*
 * Fills an (AuraMessage) -> Unit slot by handing the message to receiver.startReply.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.DiscordController

internal class StartReplyAction(val receiver: DiscordController) : (AuraMessage) -> Unit {
    override fun invoke(p1: AuraMessage) {
        receiver.startReply(p1);
    }
}
