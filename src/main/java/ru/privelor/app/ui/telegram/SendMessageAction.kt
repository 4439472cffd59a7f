/*
 * A no-argument callback; each call triggers receiver.sendMessage and passes it nothing.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class SendMessageAction(val receiver: DiscordController) : () -> Unit {
    override fun invoke() {
        receiver.sendMessage();
    }
}
