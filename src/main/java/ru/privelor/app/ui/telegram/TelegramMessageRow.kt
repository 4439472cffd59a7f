/*
 * Renders one chat message in a Telegram-style layout, with an author avatar column for incoming
 * messages in group chats. All inputs arrive through the constructor, and Content() lays them out
 * in a full-width Box. Inside it, a Row holds an optional avatar-width spacer followed by the
 * message body, which TelegramMessageItemContent draws under mention-color and self-nick
 * composition locals. The avatar is then drawn as a separate overlay on top of that spacer, and
 * only on a cluster's last message. The four MutableState values belong to the caller and are
 * handed on unchanged, so the item content reads and writes the same action, press and
 * photo-viewer state as the rest of the chat.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import ru.privelor.app.data.AuraMessage
import ru.privelor.app.ui.chat.AuraMentionColors
import ru.privelor.app.ui.chat.LocalAuraMentionColors
import ru.privelor.app.ui.chat.LocalAuraSelfNick
import ru.privelor.app.ui.discord.Avatar
import ru.privelor.app.ui.discord.ChatPhotoViewerState

/**
 * The state parameters are never read here; they are passed through so the body can update the
 * caller's selection, long-press and viewer state.
 */
internal class TelegramMessageRow(
    private val isGroupChat: Boolean,
    private val mine: Boolean,
    private val displayMsg: AuraMessage,
    private val clusterEnd: Boolean,
    private val avatarsByUserId: Map<String, String>,
    private val onOpenProfile: (userId: String, nick: String, avatarUrl: String?) -> Unit,
    private val selfNick: String,
    private val compact: Boolean,
    private val isOfficial: Boolean,
    private val isSaved: Boolean,
    private val peerReadAt: Long,
    private val meId: String,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val context: Context,
    private val onToggleReaction: (messageId: String, emoji: String) -> Unit,
    private val onCancelUpload: (messageId: String) -> Unit,
    private val album: List<AuraMessage>,
    private val onJumpToMessage: (String) -> Unit,
    private val onVotePoll: (messageId: String, optionId: String) -> Unit,
    private val roomId: String,
    private val onVoicePlayed: (roomId: String, messageId: String) -> Unit,
    private val actionMessageState: MutableState<AuraMessage?>,
    private val pressingMsgIdState: MutableState<String?>,
    private val actionPressInWindowState: MutableState<Offset?>,
    private val photoViewerState: MutableState<ChatPhotoViewerState?>,
) {
    @Composable
    fun Content() {
        Box(Modifier.fillMaxWidth()) {
            // Only incoming messages in a group chat get an avatar column; outgoing messages and
            // private chats start the body at the row's start edge.
            val inGroup = isGroupChat && !mine
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The gap is reserved for ordinary messages and call-system messages, while other
                // system messages take the full width. Its footprint is 4 + 34 + 6 = 44dp. The
                // avatar overlay below requires !isSystem, so a message that is both system and
                // call-system keeps the gap but gets no avatar.
                if (inGroup && (!displayMsg.isSystem || displayMsg.isCallSystem)) {
                    Spacer(Modifier.padding(start = 4.dp, end = 6.dp).width(34.dp))
                }

                // The weight gives the body whatever width the spacer leaves; with the 44dp gap,
                // the body gets the row width minus 44dp.
                Box(Modifier.weight(1f)) {
                    // Outgoing and incoming bubbles get different mention color sets, and the self
                    // nick lets mentions of the current user be recognised.
                    CompositionLocalProvider(
                        LocalAuraMentionColors provides if (mine) AuraMentionColors.TelegramOutgoing else AuraMentionColors.TelegramIncoming,
                        LocalAuraSelfNick provides selfNick,
                    ) {
                        TelegramMessageItemContent(
                            isGroupChat = isGroupChat,
                            compact = compact,
                            mine = mine,
                            isOfficial = isOfficial,
                            isSaved = isSaved,
                            displayMsg = displayMsg,
                            peerReadAt = peerReadAt,
                            meId = meId,
                            clusterEnd = clusterEnd,
                            focusManager = focusManager,
                            keyboard = keyboard,
                            context = context,
                            onToggleReaction = onToggleReaction,
                            onCancelUpload = onCancelUpload,
                            avatarsByUserId = avatarsByUserId,
                            album = album,
                            onJumpToMessage = onJumpToMessage,
                            onVotePoll = onVotePoll,
                            roomId = roomId,
                            onVoicePlayed = onVoicePlayed,
                            actionMessage = actionMessageState,
                            pressingMsgId = pressingMsgIdState,
                            actionPressInWindow = actionPressInWindowState,
                            photoViewer = photoViewerState,
                        )
                    }
                }
            }

            // Author avatar drawn over the reserved spacer, at the bottom of the cluster's last message
            if (inGroup && !displayMsg.isSystem && clusterEnd) {
                // The per-room avatar map wins over the message's own avatarUrl. If the map has no
                // entry for userId, the message value is used, and it may be null.
                val authorAvatar = avatarsByUserId[displayMsg.userId] ?: displayMsg.avatarUrl
                // Remembered so the same interaction source survives recomposition; indication =
                // null below means a tap shows no ripple.
                val pillInteraction = remember { MutableInteractionSource() }
                // Keyed on the message, callback and avatar, so a new opener is built only when
                // one of them changes; that instance is the click handler.
                val openAuthorProfile = remember(displayMsg, onOpenProfile, authorAvatar) {
                    TelegramProfileOpener(displayMsg, onOpenProfile, authorAvatar)
                }
                // BottomStart within the outer Box puts the avatar at the bottom of the row. The
                // 4dp start padding and 34dp size match the spacer, so the avatar covers the
                // reserved gap exactly.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 4.dp)
                        .size(34.dp)
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = pillInteraction,
                            indication = null,
                            onClick = openAuthorProfile,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // A blank nick is replaced with "…" so Avatar always receives non-blank text.
                    Avatar(
                        avatarUrl = authorAvatar,
                        nick = displayMsg.nick.ifBlank { "…" },
                        size = 34.dp,
                        userId = displayMsg.userId,
                    )
                }
            }
        }
    }
}
