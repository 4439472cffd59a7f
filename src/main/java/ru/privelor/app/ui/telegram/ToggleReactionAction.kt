/*
 * A two-string callback that forwards both arguments, in order, to receiver.toggleReaction.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class ToggleReactionAction(val receiver: DiscordController) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) {
        receiver.toggleReaction(p1, p2);
    }
}
