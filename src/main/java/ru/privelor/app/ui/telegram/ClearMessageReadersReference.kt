/*
 * Adapts a controller into a no-argument callback that calls clearMessageReaders.
 */
package ru.privelor.app.ui.telegram


import ru.privelor.app.data.DiscordController

internal class ClearMessageReadersReference(
    private val receiver: DiscordController,
) : Function0<Unit> {
    override fun invoke() {
        receiver.clearMessageReaders()
    }
}
