/*
 * Packages the three edit states into a no-argument function object that hands them to cancelEdit
 * each time it is invoked.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class CancelEditAction(
    private val editingMessageId: MutableState<String?>,
    private val editDraft: MutableState<TextFieldValue>,
    private val editOriginal: MutableState<String>,
) : () -> Unit {
    /**
     * The same MutableState holders are passed on every call, so whatever cancelEdit writes to
     * them is seen by everyone reading those states.
     */
    override fun invoke() {
        cancelEdit(editingMessageId, editDraft, editOriginal)
    }
}
