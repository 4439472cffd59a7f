/*
 * Forwards a message id to the jump callback.
 */
package ru.privelor.app.ui.discord

internal class JumpToMessageHandler(
    private val onJumpToMessage: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(id: String) {
        // Empty or whitespace-only ids are dropped, so the callback never receives them.
        if (id.isNotBlank()) {
            onJumpToMessage(id)
        }
    }
}
