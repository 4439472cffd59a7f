package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraDm

/**
 * Binds one dm so each row gets a no-argument click callback.
 */
private class OpenDmAction(
    private val onOpenDm: (AuraDm) -> Unit,
    private val dm: AuraDm,
) : () -> Unit {
    override fun invoke() {
        onOpenDm(dm)
    }
}
