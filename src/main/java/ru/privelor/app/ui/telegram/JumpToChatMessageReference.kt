package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

/**
 * Bound reference to jumpToChatMessage, taking one message id as its String argument.
 */
internal class JumpToChatMessageReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    1,
    controller,
    DiscordController::class.java,
    "jumpToChatMessage",
    "jumpToChatMessage(Ljava/lang/String;)V",
    0,
), Function1<String, Unit> {
    /**
     * Forwards the message id unchanged to the bound controller.
     */
    override fun invoke(messageId: String) {
        (receiver as DiscordController).jumpToChatMessage(messageId)
    }
}
