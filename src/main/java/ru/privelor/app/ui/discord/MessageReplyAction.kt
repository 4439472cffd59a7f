/*
 * Starts a reply to one captured message, first cancelling any in-progress edit through the shared
 * edit state.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import ru.privelor.app.data.AuraMessage

internal class MessageReplyAction(
    private val msg: AuraMessage,
    private val onStartReply: (AuraMessage) -> Unit,
    private val editingMessageId: MutableState<String?>,
    private val editDraft: MutableState<TextFieldValue>,
    private val editOriginal: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // System messages and messages still uploading cannot be replied to, so the tap does
        // nothing.
        if (!msg.isSystem && !msg.isUploading) {
            cancelMessageEdit(editingMessageId, editDraft, editOriginal)
            onStartReply(msg)
        }
    }
}
