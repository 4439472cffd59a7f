package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.DiscordController

/**
 * Function object that opens a DM. Built on a controller, it fills an (AuraDm) -> Unit slot and
 * passes the DM to receiver.openDm; built on a callback and one dm, it binds that dm so each row
 * gets a no-argument click callback.
 */
internal class OpenDmAction(
    val receiver: DiscordController? = null,
    private val onOpenDm: ((AuraDm) -> Unit)? = null,
    private val dm: AuraDm? = null,
) : (AuraDm) -> Unit, () -> Unit {
    override fun invoke(p1: AuraDm) {
        receiver?.openDm(p1) ?: onOpenDm?.invoke(p1)
    }

    override fun invoke() {
        dm?.let { onOpenDm?.invoke(it) }
    }
}
