package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

/**
 * Bound reference to clearMessageReaders; arity 0 matches Function0 and the "()V" signature.
 */
internal class ClearMessageReadersReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    0,
    controller,
    DiscordController::class.java,
    "clearMessageReaders",
    "clearMessageReaders()V",
    0,
), Function0<Unit> {
    /**
     * Delegates to clearMessageReaders with no arguments.
     */
    override fun invoke() {
        (receiver as DiscordController).clearMessageReaders()
    }
}
