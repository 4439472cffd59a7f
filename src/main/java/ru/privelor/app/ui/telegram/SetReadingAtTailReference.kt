/*
 * Adapts a controller into a Boolean callback forwarding the at-tail flag to setReadingAtTail.
 */
package ru.privelor.app.ui.telegram


import ru.privelor.app.data.DiscordController

internal class SetReadingAtTailReference(
    private val receiver: DiscordController,
) : Function1<Boolean, Unit> {
    override fun invoke(atTail: Boolean) {
        receiver.setReadingAtTail(atTail)
    }
}
