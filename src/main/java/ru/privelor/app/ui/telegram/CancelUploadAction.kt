/*
 * Wraps a cancel-upload callback as a no-argument function that passes the bound message's id.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraMessage

class CancelUploadAction(
    private val onCancelUpload: (String) -> Unit,
    private val displayMsg: AuraMessage,
) : () -> Unit {
    override fun invoke() {
        onCancelUpload(displayMsg.id)
    }
}
