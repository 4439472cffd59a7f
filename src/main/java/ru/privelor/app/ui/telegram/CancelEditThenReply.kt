/*
 * Click handler that leaves edit mode and then starts a reply to the displayed message.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import ru.privelor.app.data.AuraMessage

internal class CancelEditThenReply(
    private val onStartReply: (AuraMessage) -> Unit,
    private val displayMsg: AuraMessage,
    private val editingMessageId: MutableState<String?>,
    private val editDraft: MutableState<TextFieldValue>,
    private val editOriginal: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The three edit states go to cancelEdit before onStartReply runs, so the edit is reset
        // before the reply begins.
        cancelEdit(editingMessageId, editDraft, editOriginal)
        onStartReply(displayMsg)
    }
}
