/*
 * Reports a played voice message, taking the given roomId or, when it is null, the message's own
 * roomId.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraMessage

internal class VoicePlayedCallback(
    private val roomId: String?,
    private val displayMsg: AuraMessage,
    private val onVoicePlayed: (String, String) -> Unit,
) : (String) -> Unit {
    override fun invoke(messageId: String) {
        val rid = roomId ?: displayMsg.roomId
        // The call is skipped if either id is blank.
        if (rid.isNotBlank() && messageId.isNotBlank()) {
            onVoicePlayed(rid, messageId)
        }
    }
}
