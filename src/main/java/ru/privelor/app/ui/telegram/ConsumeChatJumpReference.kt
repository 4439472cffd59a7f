package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

/**
 * Bound reference to consumeChatJump; it takes no arguments, as Function0 requires.
 */
internal class ConsumeChatJumpReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    0,
    controller,
    DiscordController::class.java,
    "consumeChatJump",
    "consumeChatJump()V",
    0,
), Function0<Unit> {
    /**
     * Only delegates to consumeChatJump on the captured controller.
     */
    override fun invoke() {
        (receiver as DiscordController).consumeChatJump()
    }
}
