/*
 * Fills a (String, Boolean) -> Unit slot, forwarding both values to receiver.setMessagePinned.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class SetMessagePinnedAction(val receiver: DiscordController) : (String, Boolean) -> Unit {
    override fun invoke(p1: String, p2: Boolean) {
        receiver.setMessagePinned(p1, p2);
    }
}
