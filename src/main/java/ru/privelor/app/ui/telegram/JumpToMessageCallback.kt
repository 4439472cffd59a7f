/*
 * Forwards a message id to onJumpToMessage, ignoring empty or whitespace-only ids.
 */
package ru.privelor.app.ui.telegram

internal class JumpToMessageCallback(
    private val onJumpToMessage: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(id: String) {
        if (id.isNotBlank()) onJumpToMessage(id)
    }
}
