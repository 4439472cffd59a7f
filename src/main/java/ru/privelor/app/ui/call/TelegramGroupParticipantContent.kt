/*
 * Draws one row of a lazy participant list from an index alone. It takes the participant at that
 * index, finds the matching user by the participant's id to get an avatar, and passes along the
 * call's muted flag.
 */
package ru.privelor.app.ui.call

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.VoiceCallParticipant
import ru.privelor.app.data.VoiceCallState

/** Контент элемента списка участников: `{ i -> TelegramGroupPersonRow(items[i], ...) }` */
class TelegramGroupParticipantContent(
    private val items: List<VoiceCallParticipant>,
    private val usersById: Map<String, AuraUser>,
    private val state: VoiceCallState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must fall within items, or the lookup throws.
        val p = items[i]
        // A participant whose id is missing from usersById gets a null avatar. Every row receives
        // the same call-wide muted value.
        TelegramGroupPersonRow(p, usersById[p.id]?.resolvedAvatar(), state.muted)
    }
}
