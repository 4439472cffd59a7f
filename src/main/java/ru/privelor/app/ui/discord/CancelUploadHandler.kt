/*
 * Function object that passes each upload id unchanged to the cancel callback.
 */
package ru.privelor.app.ui.discord

internal class CancelUploadHandler(
    private val onCancelUpload: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(id: String) {
        onCancelUpload(id)
    }
}
