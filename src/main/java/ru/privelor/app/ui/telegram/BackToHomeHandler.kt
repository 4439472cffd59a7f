/*
 * Forwards to receiver.backToHome on each call, the same as BackToHomeAction.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class BackToHomeHandler(val receiver: DiscordController) : () -> Unit {
    override fun invoke() {
        receiver.backToHome();
    }
}
