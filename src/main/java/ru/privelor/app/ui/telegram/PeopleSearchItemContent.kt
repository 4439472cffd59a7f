/*
 * Builds one people-search row for each index. It picks a subtitle from DM and presence state and
 * opens the user on tap, except for the current user.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.AuraUser
import ru.privelor.app.ui.discord.Avatar

/** Row content for one user in the people search list. */
internal class PeopleSearchItemContent(
    private val items: List<AuraUser>,
    private val dms: List<AuraDm>,
    private val meId: String,
    private val onOpen: (AuraUser) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val user = items[index]
        // Only a one-to-one, non-official DM counts. The user is matched either in memberIds or by
        // a member object with the same id.
        val existingDm = dms.any { dm ->
            !dm.isGroupChat && !dm.isOfficial &&
                (dm.memberIds.contains(user.id) || dm.members.any { it.id == user.id })
        }
        val presence = user.presence
        // A presence of "active" counts as online even when the online flag is false.
        val onlineNow = user.online || presence == "active"
        // An existing chat outranks presence. Otherwise an online user whose presence is not
        // "offline" gets presenceLabel, and everyone else gets the fixed fallback text.
        val status = when {
            existingDm -> "Открыть чат"
            onlineNow && presence != "offline" -> presenceLabel(presence, onlineNow)
            else -> "Не в сети"
        }
        TgSearchResultRow(
            title = user.nick.ifBlank { "Пользователь" },
            subtitle = status,
            onClick = remember(user, meId, onOpen) {
                {
                    // Tapping the row whose id equals meId does nothing.
                    if (user.id != meId) onOpen(user)
                }
            },
            avatar = {
                Avatar(user.resolvedAvatar(), user.nick, 48.dp, false, user.id)
            },
        )
    }
}
