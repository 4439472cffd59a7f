/*
 * Fills a (VoiceNoteResult) -> Unit slot by passing the result to receiver.sendVoiceNote.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.VoiceNoteResult

internal class SendVoiceNoteAction(val receiver: DiscordController) : (VoiceNoteResult) -> Unit {
    override fun invoke(p1: VoiceNoteResult) {
        receiver.sendVoiceNote(p1);
    }
}
