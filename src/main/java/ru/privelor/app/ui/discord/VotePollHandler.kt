/*
 * Binds one poll message, so option pickers pass only the option id and invoke adds the message
 * id.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraMessage

internal class VotePollHandler(
    private val onVotePoll: (String, String) -> Unit,
    private val msg: AuraMessage
) : (String) -> Unit {
    override fun invoke(optionId: String) {
        onVotePoll(msg.id, optionId)
    }
}
