/*
 * Adapts a controller into a String callback that cancels that upload id.
 */
package ru.privelor.app.ui.telegram


import ru.privelor.app.data.DiscordController

internal class CancelChatUploadReference(
    private val receiver: DiscordController,
) : Function1<String, Unit> {
    override fun invoke(uploadId: String) {
        receiver.cancelChatUpload(uploadId)
    }
}
