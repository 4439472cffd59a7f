/*
 * Binds DiscordController.acceptFriend to a given controller as a one-argument function reference,
 * so UI code can pass it as a user-id callback.
 */
package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

internal class AcceptFriendReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    1,
    controller,
    DiscordController::class.java,
    "acceptFriend",
    "acceptFriend(Ljava/lang/String;)V",
    0,
), Function1<String, Any?> {
    override fun invoke(userId: String) {
        (receiver as DiscordController).acceptFriend(userId)
    }
}
