/*
 * Turns a chosen poll option id into a vote call paired with the displayed message's id, passing
 * both as given.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraMessage

internal class VotePollCallback(
    private val onVotePoll: (String, String) -> Unit,
    private val displayMsg: AuraMessage,
) : (String) -> Unit {
    override fun invoke(optionId: String) {
        onVotePoll(displayMsg.id, optionId)
    }
}
