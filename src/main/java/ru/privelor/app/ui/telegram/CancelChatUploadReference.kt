package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

/**
 * Bound reference to cancelChatUpload; the arity and descriptor must stay in step with the
 * controller method.
 */
internal class CancelChatUploadReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    1,
    controller,
    DiscordController::class.java,
    "cancelChatUpload",
    "cancelChatUpload(Ljava/lang/String;)V",
    0,
), Function1<String, Unit> {
    /**
     * Cancels by upload id through the bound controller.
     */
    override fun invoke(uploadId: String) {
        (receiver as DiscordController).cancelChatUpload(uploadId)
    }
}
