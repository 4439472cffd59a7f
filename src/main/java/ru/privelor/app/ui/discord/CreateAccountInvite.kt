/*
 * Exposes a DiscordController's createAccountInvite as a no-argument () -> Unit function value.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class CreateAccountInvite(private val receiver: DiscordController) : () -> Unit {
    override fun invoke() = receiver.createAccountInvite()
}
