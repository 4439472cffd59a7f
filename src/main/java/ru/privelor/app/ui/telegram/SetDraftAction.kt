/*
 * A single-string callback that passes its argument unchanged to receiver.setDraft.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class SetDraftAction(val receiver: DiscordController) : (String) -> Unit {
    override fun invoke(p1: String) {
        receiver.setDraft(p1);
    }
}
