/*
 * A two-string callback that forwards both arguments, in order, to receiver.markVoicePlayed.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class MarkVoicePlayedAction(val receiver: DiscordController) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) {
        receiver.markVoicePlayed(p1, p2);
    }
}
