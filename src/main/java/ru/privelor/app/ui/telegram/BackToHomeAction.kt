/*
 * Fills a no-argument callback slot; each call forwards to receiver.backToHome.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class BackToHomeAction(val receiver: DiscordController) : () -> Unit {
    override fun invoke() {
        receiver.backToHome();
    }
}
