/*
 * Renders one chat message row: it computes display flags for TelegramMessageBubble and wraps each
 * caller callback in a small remembered callable object bound to the shown message. The
 * press-start, press-end and dismiss objects share press handling through the hoisted MutableState
 * holders actionMessage, pressingMsgId and actionPressInWindow, and photoViewer receives the state
 * for the photo and album viewers. Each remember call is keyed on the values its object captures,
 * so callables are reused across recompositions and rebuilt only when those inputs change.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.ownDmMessageIsRead
import ru.privelor.app.ui.discord.ChatPhotoViewerState

@Composable
fun TelegramMessageItemContent(
    isGroupChat: Boolean,
    compact: Boolean,
    mine: Boolean,
    isOfficial: Boolean,
    isSaved: Boolean,
    displayMsg: AuraMessage,
    peerReadAt: Long,
    meId: String,
    clusterEnd: Boolean,
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    context: Context,
    onToggleReaction: (String, String) -> Unit,
    onCancelUpload: (String) -> Unit,
    avatarsByUserId: Map<String, String>,
    album: List<AuraMessage>,
    onJumpToMessage: (String) -> Unit,
    onVotePoll: (String, String) -> Unit,
    roomId: String,
    onVoicePlayed: (String, String) -> Unit,
    actionMessage: androidx.compose.runtime.MutableState<AuraMessage?>,
    pressingMsgId: androidx.compose.runtime.MutableState<String?>,
    actionPressInWindow: androidx.compose.runtime.MutableState<Offset?>,
    photoViewer: MutableState<ChatPhotoViewerState?>,
) {
    // Sender names appear only on non-compact rows in group chats, so a compact group row or any
    // direct-chat row gets false.
    val showSenderName = isGroupChat && !compact
    // An own message counts as normal only if it is not official, not in Saved and not a system
    // message; a system message of mine, for example, yields false.
    val isOwnNormal = mine && !isOfficial && !isSaved && !displayMsg.isSystem
    // Read status is derived for every message, mine or not, from its creation time and the peer's
    // read time.
    val isRead = ownDmMessageIsRead(displayMsg.createdAt, peerReadAt)
    TelegramMessageBubble(
        msg = displayMsg,
        mine = mine,
        currentUserId = meId,
        showSenderName = showSenderName,
        compact = compact,
        clusterEnd = clusterEnd,
        isOwnNormal = isOwnNormal,
        isRead = isRead,
        onLongPressMessage = remember(displayMsg) {
            // Keyed on displayMsg alone, since besides the message it captures only the two state
            // holders.
            PressMessageAction(
                displayMsg = displayMsg,
                actionMessage = actionMessage,
                pressingMsgId = pressingMsgId,
            )
        },
        onActionPressDismiss = remember {
            // Has no keys, so one instance is kept for this position and holds the state holders
            // passed on the first composition.
            ClearPressingMessageIfNoAction(
                actionMessage = actionMessage,
                pressingMsgId = pressingMsgId,
            )
        },
        onActionPressAt = remember(displayMsg, focusManager, keyboard, context) {
            // Also keyed on the focus manager, keyboard and context, which this object captures
            // along with the shared press state.
            LongPressStart(
                displayMsg = displayMsg,
                focusManager = focusManager,
                keyboard = keyboard,
                context = context,
                actionMessage = actionMessage,
                actionPressInWindow = actionPressInWindow,
                pressingMsgId = pressingMsgId,
            )
        },
        onActionPressEnd = remember(displayMsg, focusManager, keyboard) {
            // Uses the press-start keys minus context, which this object does not receive.
            OnMessagePressed(
                displayMsg = displayMsg,
                focusManager = focusManager,
                keyboard = keyboard,
                actionMessage = actionMessage,
                actionPressInWindow = actionPressInWindow,
                pressingMsgId = pressingMsgId,
            )
        },
        onToggleReaction = remember(onToggleReaction, displayMsg) {
            ToggleReaction(
                onToggleReaction = onToggleReaction,
                displayMsg = displayMsg,
            )
        },
        onCancelAttachmentUpload = remember(onCancelUpload, displayMsg) {
            CancelUploadAction(
                onCancelUpload = onCancelUpload,
                displayMsg = displayMsg,
            )
        },
        onPhotoClick = remember(displayMsg, focusManager, keyboard, avatarsByUserId) {
            // Also keyed on avatarsByUserId, so the viewer opens with the current avatar map and
            // not one from an earlier composition.
            OpenPhotoViewer(
                displayMsg = displayMsg,
                focusManager = focusManager,
                keyboard = keyboard,
                avatarsByUserId = avatarsByUserId,
                photoViewer = photoViewer,
            )
        },
        album = album,
        onAlbumPhotoClick = remember(album, displayMsg, focusManager, keyboard, avatarsByUserId) {
            // Also rebuilt when the album list changes, since the object captures that list
            // together with the clicked message.
            OpenAlbumViewer(
                album = album,
                displayMsg = displayMsg,
                focusManager = focusManager,
                keyboard = keyboard,
                avatarsByUserId = avatarsByUserId,
                photoViewer = photoViewer,
            )
        },
        onCancelAttachmentUploadById = remember(onCancelUpload) { CancelUploadById(onCancelUpload = onCancelUpload) },
        onJumpToMessageById = remember(onJumpToMessage) { JumpToMessageCallback(onJumpToMessage = onJumpToMessage) },
        onVotePoll = remember(onVotePoll, displayMsg) {
            VotePollCallback(
                onVotePoll = onVotePoll,
                displayMsg = displayMsg,
            )
        },
        onVoicePlayed = remember(roomId, displayMsg, onVoicePlayed) {
            // Keyed on roomId because the object captures the room along with the message and the
            // caller's callback.
            VoicePlayedCallback(
                roomId = roomId,
                displayMsg = displayMsg,
                onVoicePlayed = onVoicePlayed,
            )
        },
    )
}
