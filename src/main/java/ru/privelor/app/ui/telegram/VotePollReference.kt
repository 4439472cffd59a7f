package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

/**
 * Bound reference to DiscordController.votePoll with arity 2; the controller passed in is the
 * fixed receiver.
 */
internal class VotePollReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    2,
    controller,
    DiscordController::class.java,
    "votePoll",
    "votePoll(Ljava/lang/String;Ljava/lang/String;)V",
    0,
), Function2<String, String, Unit> {
    /**
     * Both ids go to votePoll unchanged, message first, then answer.
     */
    override fun invoke(messageId: String, answerId: String) {
        (receiver as DiscordController).votePoll(messageId, answerId)
    }
}
