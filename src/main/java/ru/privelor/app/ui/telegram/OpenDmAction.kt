package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.DiscordController

/**
 * Function object for an (AuraDm) -> Unit slot; each call passes the DM to receiver.openDm.
 */
private class OpenDmAction(val receiver: DiscordController) : (AuraDm) -> Unit {
    override fun invoke(p1: AuraDm) {
        receiver.openDm(p1);
    }
}
