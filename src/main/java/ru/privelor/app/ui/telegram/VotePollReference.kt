/*
 * Adapts a controller into a two-String callback passing message and answer ids to votePoll.
 */
package ru.privelor.app.ui.telegram


import ru.privelor.app.data.DiscordController

internal class VotePollReference(
    private val receiver: DiscordController,
) : Function2<String, String, Unit> {
    override fun invoke(messageId: String, answerId: String) {
        receiver.votePoll(messageId, answerId)
    }
}
