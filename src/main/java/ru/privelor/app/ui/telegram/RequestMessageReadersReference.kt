package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

/**
 * The JVM descriptor cannot mark nullability, but the channel id here is String? and may be null.
 */
internal class RequestMessageReadersReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    2,
    controller,
    DiscordController::class.java,
    "requestMessageReaders",
    "requestMessageReaders(Ljava/lang/String;Ljava/lang/String;)V",
    0,
), Function2<String, String?, Unit> {
    /**
     * A null channel id is forwarded as null, not replaced with a default.
     */
    override fun invoke(messageId: String, channelId: String?) {
        (receiver as DiscordController).requestMessageReaders(messageId, channelId)
    }
}
