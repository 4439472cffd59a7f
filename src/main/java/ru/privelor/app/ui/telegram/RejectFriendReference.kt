/*
 * Binds DiscordController.rejectFriend to a given controller as a one-argument function reference;
 * invoking it casts the bound receiver back and passes the user id.
 */
package ru.privelor.app.ui.telegram

import kotlin.jvm.internal.FunctionReferenceImpl

import ru.privelor.app.data.DiscordController

internal class RejectFriendReference(
    controller: DiscordController,
) : FunctionReferenceImpl(
    1,
    controller,
    DiscordController::class.java,
    "rejectFriend",
    "rejectFriend(Ljava/lang/String;)V",
    0,
), Function1<String, Any?> {
    override fun invoke(userId: String) {
        (receiver as DiscordController).rejectFriend(userId)
    }
}
