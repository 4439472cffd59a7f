/*
 * Renders one chat-list row. For the DM at the given index, it resolves the peer, unread count,
 * draft and preview text from the shared UI state, then passes them to TelegramDmRow. Preview text
 * is chosen in priority order: typing indicator, then draft, then a computed default, then the
 * stored preview. Derived values are cached with remember, keyed on the state fields they read, so
 * they are recomputed only when those fields change.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect

import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.ConnState
import ru.privelor.app.data.DiscordUiState
import ru.privelor.app.data.UnreadDm
import ru.privelor.app.data.displayChatListPreview
import ru.privelor.app.data.effectivePeerLastSeenAt
import ru.privelor.app.ui.discord.dmPeer

internal class TelegramChatsItemContent(
    private val items: List<AuraDm>,
    private val state: DiscordUiState,
    private val highlightedDmId: String?,
    private val onOpenDm: (AuraDm) -> Unit,
    private val onDmLongPress: (AuraDm, Float, Float, Rect) -> Unit,
    private val unreadByChannel: Map<String, UnreadDm>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val dm = items[index]
        // The peer lookup is recomputed only when the DM, own id, friends or members change.
        val peer = remember(dm, state.me?.id, state.friends, state.members) {
            dm.dmPeer(state.me?.id, state.friends, state.members)
        }
        val cid0 = dm.channelId
        // A missing channel id or a missing unread entry both give 0 unread.
        val unread0 = cid0?.let { cid ->
            unreadByChannel[cid]
        }?.count ?: 0
        // Empty when the DM has no channel or no saved draft.
        val draftPreview = cid0?.let { cid ->
            state.draftsByChannel[cid]
        }.orEmpty()
        val (preview, needsAnim) = remember(dm, state.me?.id, state.typingByRoom) {
            displayChatListPreview(dm, state.me?.id, state.typingByRoom)
        }
        // This is the fallback preview built from presence data. The connection state becomes a
        // Connected flag. Last-seen and idle-since times are looked up only when the peer has an
        // id; otherwise they are null.
        val defaultPreview = remember(
            dm.id,
            dm.lastPreview,
            dm.lastActivityAt,
            state.conn,
            state.friends,
            state.members,
            state.lastSeenByUserId,
            state.idleSinceByUserId,
            peer.id,
        ) {
            tgDmListPreview(
                dm,
                peer.id,
                state.friends,
                state.members,
                state.conn == ConnState.Connected,
                peer.id?.let { id ->
                    effectivePeerLastSeenAt(
                        id,
                        state.lastSeenByUserId,
                        state.idleSinceByUserId,
                        lastActivityAt = dm.lastActivityAt,
                        lastActivityUserId = dm.lastPreviewAuthorId,
                    )
                },
                peer.id?.let { id -> state.idleSinceByUserId[id] },
            )
        }
        // A draft applies only when no one is typing and it has non-whitespace text. For example,
        // a draft of "  " gives false.
        val draft = !needsAnim && draftPreview.isNotBlank()
        // A typing preview wins over a draft; saved messages keep an empty preview
        val previewText = when {
            needsAnim -> preview
            draft -> "Черновик: ${draftPreview.trim()}"
            !dm.isSaved && preview.isBlank() -> defaultPreview
            else -> preview
        }
        // Profile status is shown for group chats and for DMs whose peer is in the friends list,
        // but never for official or saved chats.
        val mine = !dm.isOfficial && !dm.isSaved && (dm.isGroupChat || (!peer.id.isNullOrBlank() && state.friends.any { f ->
            f.id == peer.id
        }))
        // Official and saved chats get fixed titles. The peer read time falls back to 0 without a
        // channel. The click and long-press actions are remembered per DM, so the row receives
        // stable callbacks across recompositions.
        TelegramDmRow(
            dm = dm,
            meId = state.me?.id,
            title = if (dm.isOfficial) "Aura" else if (dm.isSaved) "Избранное" else peer.nick,
            peerAvatarUrl = peer.avatarUrl,
            peerId = peer.id,
            previewText = previewText,
            previewIsDraft = draft,
            previewIsTyping = needsAnim,
            unreadCount = unread0,
            peerReadAt = cid0?.let { cid ->
                state.peerReadAtByChannel[cid]
            } ?: 0L,
            showProfileStatus = mine,
            isHighlighted = highlightedDmId == dm.id,
            onClick = remember(onOpenDm, dm) { OpenDmAction(onOpenDm = onOpenDm, dm = dm) },
            onLongPress = remember(onDmLongPress, dm) { DmLongPressAction(onDmLongPress, dm) },
        )
    }
}
