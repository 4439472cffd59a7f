/*
 * Exposes a DiscordController's backToHome as a no-argument () -> Unit function value.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class BackToHome(private val receiver: DiscordController) : () -> Unit {
    override fun invoke() = receiver.backToHome()
}
