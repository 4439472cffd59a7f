/*
 * A no-argument callback that returns the Boolean from receiver.loadOlderHistory to the caller
 * unchanged.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class LoadOlderHistoryAction(val receiver: DiscordController) : () -> Boolean {
    override fun invoke(): Boolean {
        return receiver.loadOlderHistory();
    }
}
