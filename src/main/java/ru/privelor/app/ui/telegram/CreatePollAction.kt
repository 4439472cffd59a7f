/*
 * Adapts receiver.createPoll to a (String, List<String>, Int) -> Unit slot, passing all three
 * arguments in order.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.DiscordController

internal class CreatePollAction(val receiver: DiscordController) : (String, List<String>, Int) -> Unit {
    override fun invoke(p1: String, p2: List<String>, p3: Int) {
        receiver.createPoll(p1, p2, p3);
    }
}
