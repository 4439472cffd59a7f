/*
 * Fills a (File, Long) -> Unit slot, forwarding both values to receiver.sendVideoNote.
 */
package ru.privelor.app.ui.telegram

import java.io.File

import ru.privelor.app.data.DiscordController

internal class SendVideoNoteAction(val receiver: DiscordController) : (File, Long) -> Unit {
    override fun invoke(p1: File, p2: Long) {
        receiver.sendVideoNote(p1, p2);
    }
}
