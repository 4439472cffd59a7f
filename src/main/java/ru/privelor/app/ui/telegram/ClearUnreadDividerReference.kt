package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

/**
 * Arity 0 matches Function0, so callers invoke it with no arguments at all.
 */
internal class ClearUnreadDividerReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    0,
    controller,
    DiscordController::class.java,
    "clearUnreadDivider",
    "clearUnreadDivider()V",
    0,
), Function0<Unit> {
    /**
     * Only delegates; the receiver is the controller given at construction.
     */
    override fun invoke() {
        (receiver as DiscordController).clearUnreadDivider()
    }
}
