/*
 * A no-argument callback; each call forwards to receiver.clearReply.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class ClearReplyAction(val receiver: DiscordController) : () -> Unit {
    override fun invoke() {
        receiver.clearReply();
    }
}
