/*
 * Adapts a two-argument reaction callback to take only the emoji, supplying the bound message's id
 * first.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraMessage

class ToggleReaction(
    private val onToggleReaction: (String, String) -> Unit,
    private val displayMsg: AuraMessage,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        onToggleReaction(displayMsg.id, emoji)
    }
}
