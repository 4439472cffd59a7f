/*
 * Reports a played voice message under the given room id, falling back to the message's room, and
 * skips the report if either id is blank.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraMessage

class VoicePlayedCallback(
    private val roomId: String?,
    private val msg: AuraMessage,
    private val onVoicePlayed: (String, String) -> Unit,
) : (String) -> Unit {

    override fun invoke(id: String) {
        val rid = roomId ?: msg.roomId
        if (rid.isNotBlank() && id.isNotBlank()) {
            onVoicePlayed(rid, id)
        }
    }
}
