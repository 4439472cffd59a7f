package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

/**
 * Bound reference to setComposerActivity; the "Z" in the signature is the JVM descriptor for the
 * Boolean flag.
 */
internal class SetComposerActivityReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    2,
    controller,
    DiscordController::class.java,
    "setComposerActivity",
    "setComposerActivity(Ljava/lang/String;Z)V",
    0,
), Function2<String, Boolean, Unit> {
    /**
     * Forwards the channel and flag in order to the receiver's setComposerActivity.
     */
    override fun invoke(channelId: String, active: Boolean) {
        (receiver as DiscordController).setComposerActivity(channelId, active)
    }
}
