package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

/**
 * Bound reference to setReadingAtTail; "Z" in the descriptor is the single Boolean parameter.
 */
internal class SetReadingAtTailReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    1,
    controller,
    DiscordController::class.java,
    "setReadingAtTail",
    "setReadingAtTail(Z)V",
    0,
), Function1<Boolean, Unit> {
    /**
     * Passes the flag through unchanged.
     */
    override fun invoke(atTail: Boolean) {
        (receiver as DiscordController).setReadingAtTail(atTail)
    }
}
