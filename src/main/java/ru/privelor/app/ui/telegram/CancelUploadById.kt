/*
 * Forwards a given upload id unchanged to the wrapped cancel-upload callback.
 */
package ru.privelor.app.ui.telegram

class CancelUploadById(
    private val onCancelUpload: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(uploadId: String) {
        onCancelUpload(uploadId)
    }
}
