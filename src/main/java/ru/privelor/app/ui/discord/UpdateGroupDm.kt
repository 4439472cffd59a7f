/*
 * Adapts a DiscordController into a function that forwards a nullable name, a nullable icon and an
 * enabled flag, in that order and unchanged, to updateGroupDm.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.DiscordController

internal class UpdateGroupDm(private val receiver: DiscordController) : (String?, String?, Boolean) -> Unit {
    override fun invoke(name: String?, icon: String?, enabled: Boolean) = receiver.updateGroupDm(name, icon, enabled)
}
