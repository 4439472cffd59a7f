/*
 * Renders one row of the direct-message list for a lazy list. It takes the item by index and
 * passes the shared lookups on to DmListItem.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.RoomComposerActivity

internal class MessagesListItemContent(
    private val items: List<AuraDm>,
    private val meId: String?,
    private val friends: List<AuraUser>,
    private val members: List<AuraUser>,
    private val typingByRoom: Map<String, Map<String, RoomComposerActivity>>,
    private val onOpenDm: (AuraDm) -> Unit,
    private val onLongPressDm: (AuraDm) -> Unit,
    private val drafts: Map<String, String>,
    private val nowTick: MutableIntState,
    private val unreadByChannel: Map<String, Int>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val d = items[index]
        // Keyed on the callback and the item, so the same lambda is reused across recompositions
        // and only rebuilt when either changes.
        val openDm = remember(onOpenDm, d) { { onOpenDm(d) } }
        val longPressDm = remember(onLongPressDm, d) { { onLongPressDm(d) } }
        // The draft falls back to an empty string and the unread count to 0 when the item has no
        // channelId or the map lacks it. For example, a channel missing from unreadByChannel shows
        // 0.
        DmListItem(
            d,
            meId,
            friends,
            members,
            d.channelId?.let { drafts[it] }.orEmpty(),
            typingByRoom,
            nowTick.intValue,
            openDm,
            longPressDm,
            d.channelId?.let { unreadByChannel[it] } ?: 0,
        )
    }
}
