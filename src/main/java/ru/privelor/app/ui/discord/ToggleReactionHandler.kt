/*
 * Binds one message, so reaction pickers pass only the emoji and invoke supplies the message id.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraMessage

internal class ToggleReactionHandler(
    private val onToggleReaction: (String, String) -> Unit,
    private val msg: AuraMessage
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        onToggleReaction(msg.id, emoji)
    }
}
