package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

/**
 * Bound reference to ensureLiveUnreadDivider; the arity of 1 must agree with Function1 and the
 * one-String signature.
 */
internal class EnsureLiveUnreadDividerReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    1,
    controller,
    DiscordController::class.java,
    "ensureLiveUnreadDivider",
    "ensureLiveUnreadDivider(Ljava/lang/String;)V",
    0,
), Function1<String, Unit> {
    /**
     * Passes the channel id unchanged to the bound controller.
     */
    override fun invoke(channelId: String) {
        (receiver as DiscordController).ensureLiveUnreadDivider(channelId)
    }
}
