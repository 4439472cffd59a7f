/*
 * Draws one entry of the chat feed, chosen by its index in items: a date separator, the
 * new-messages divider or a message row. For a message it checks grouping against the neighbouring
 * entry in reversed, fills in the reply preview from messagesById, picks avatars, and reads the
 * shared highlight, edit and action states to mark the row. Callbacks are wrapped in remember so a
 * row keeps the same lambdas across recompositions. Several of them write back into the shared
 * states, such as the edit fields or the photo viewer, which other composables also read.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.AuraReplyTo
import ru.privelor.app.data.enrichedFrom
import ru.privelor.app.ui.chat.NewMessagesDivider

internal class DiscordChatItemContent(
    private val items: List<DiscordFeedRow>,
    private val reversed: List<AuraMessage>,
    private val albumIndex: ImageAlbumIndex,
    private val meId: String,
    private val avatarsByUserId: Map<String, String>,
    private val selfNick: String,
    private val onOpenProfile: (AuraMessage, String?, String) -> Unit,
    private val keyboardBottomState: State<Dp>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onStartReply: (AuraMessage) -> Unit,
    private val onToggleReaction: (String, String) -> Unit,
    private val onJumpToMessage: (String?) -> Unit,
    private val onCancelUpload: (String) -> Unit,
    private val onAcceptGroupInvite: (String) -> Unit,
    private val onDeclineGroupInvite: (String) -> Unit,
    private val onVotePoll: (String, List<String>) -> Unit,
    private val roomId: String,
    private val onVoicePlayed: (String, String) -> Unit,
    private val avatarBounceEnabled: Boolean,
    private val hidingUnreadDividerState: MutableState<Boolean>,
    private val messagesById: Map<String, AuraMessage>,
    private val highlightMessageIdState: MutableState<String?>,
    private val editingMessageIdState: MutableState<String?>,
    private val actionMessageState: MutableState<AuraMessage?>,
    private val pendingActionMessageState: MutableState<AuraMessage?>,
    private val editDraftState: MutableState<TextFieldValue?>,
    private val editOriginalState: MutableState<String?>,
    private val photoViewerState: MutableState<DiscordPhotoViewer?>,
) {
    @Composable
    operator fun invoke(index: Int) {
        val row: DiscordFeedRow = items[index]
        when (row) {
            is DiscordFeedRow.Day -> {
                DiscordDateSeparator(row.timestamp)
            }
            is DiscordFeedRow.Unread -> {
                // The divider stays in the layout and only its visible flag follows
                // hidingUnreadDividerState, so hiding it does not remove the row from items.
                NewMessagesDivider(
                    modifier = Modifier.fillMaxWidth(),
                    visible = !hidingUnreadDividerState.value,
                )
            }
            else -> {
                // Any row that is neither Day nor Unread is assumed to be Msg; another subtype
                // would throw ClassCastException here.
                val msgRow = row as DiscordFeedRow.Msg
                val msg: AuraMessage = msgRow.message
                val revIndex: Int = msgRow.revIndex
                // getOrNull yields null when revIndex + 1 is past the end of reversed, so the last
                // entry is checked against no neighbour.
                val compact: Boolean = canCompactMessage(
                    reversed.getOrNull(revIndex + 1),
                    msg
                )
                val album: List<AuraMessage>? = albumIndex.albumsByHeadId[msg.id]
                // Удалённый ответ не дополняется данными исходного сообщения.
                val replyResolved: AuraReplyTo? = msg.replyTo?.let {
                    if (!it.deleted) {
                        it.enrichedFrom(
                            messagesById[it.id]
                        )
                    } else {
                        it
                    }
                }
                // The reference check means msg is copied only when enrichedFrom returned a new
                // object; with no reply, or an unchanged one, the original msg is passed on.
                val presentation: AuraMessage = replyResolved?.takeIf {
                    it !== msg.replyTo
                }?.let {
                    msg.copy(
                        replyTo = it
                    )
                } ?: msg
                val authorIsYou: Boolean = msg.userId == meId
                // The avatar map wins over the URL stored on the message, so a fresher avatar
                // replaces the one saved with it.
                val authorAvatar: String? = avatarsByUserId[msg.userId] ?: msg.avatarUrl
                // The row is highlighted both while it is the jump target and while it is being
                // edited.
                val editHighlighted: Boolean = msg.id == highlightMessageIdState.value ||
                        msg.id == editingMessageIdState.value
                // Holding covers both the open action menu and an action that is still pending,
                // matched by id.
                val holding: Boolean =
                    msg.id == actionMessageState.value?.id ||
                            msg.id == pendingActionMessageState.value?.id
                val replyAvatar: String? = msg.replyTo?.let {
                    avatarsByUserId[it.userId] ?: it.avatarUrl
                }

                // The lambda reads avatarsByUserId when tapped, so it uses the avatar current at
                // that moment, the same lookup as authorAvatar.
                val openProfile: () -> Unit = remember(onOpenProfile, msg, avatarsByUserId) {
                    {
                        onOpenProfile(msg, avatarsByUserId[msg.userId] ?: msg.avatarUrl, msg.userId)
                    }
                }
                // The keys leave out the two action states; the same holders are passed in and
                // read above for holding.
                val openActions: () -> Unit = remember(msg, keyboardBottomState, focusManager, keyboard) {
                    ActionMessageCallback(msg, keyboardBottomState, focusManager, keyboard, pendingActionMessageState, actionMessageState)
                }
                // Starting a reply clears the editing id, draft and original text first, so no
                // edit stays open once a reply starts.
                val startReply: () -> Unit = remember(msg, onStartReply) {
                    {
                        editingMessageIdState.value = null
                        editDraftState.value = null
                        editOriginalState.value = null
                        onStartReply(msg)
                    }
                }
                val toggleReaction: (String) -> Unit = remember(onToggleReaction, msg) {
                    { emoji: String ->
                        onToggleReaction(emoji, msg.id)
                    }
                }
                val jumpToMessage: (String?) -> Unit = remember(onJumpToMessage) {
                    { messageId: String? ->
                        onJumpToMessage(messageId)
                    }
                }
                val cancelUpload: (String) -> Unit = remember(onCancelUpload) {
                    { uploadId: String ->
                        onCancelUpload(uploadId)
                    }
                }
                // Focus is cleared and the keyboard hidden before photoViewerState is set, so the
                // viewer opens with no keyboard over it.
                val openPhoto: (String, AuraMessage, Int, List<AuraMessage>, List<AuraMessage>) -> Unit =
                    remember(focusManager, keyboard) {
                        { key: String, message: AuraMessage, startIndex: Int, images: List<AuraMessage>, albumMessages: List<AuraMessage> ->
                            focusManager.clearFocus()
                            keyboard?.hide()
                            photoViewerState.value = DiscordPhotoViewer(key, message, startIndex, images, albumMessages)
                        }
                    }
                val votePoll: (List<String>) -> Unit = remember(onVotePoll, msg) {
                    { optionIds: List<String> ->
                        onVotePoll(msg.id, optionIds)
                    }
                }
                // The Int argument is ignored; only the room id and message id are reported.
                val voicePlayed: (Int) -> Unit = remember(roomId, msg, onVoicePlayed) {
                    { _: Int ->
                        onVoicePlayed(roomId, msg.id)
                    }
                }
                // MessageRow gets presentation, with the filled-in reply, not the raw msg; the ids
                // and highlight checks above still use msg.
                MessageRow(
                    presentation,
                    authorIsYou,
                    authorAvatar,
                    compact,
                    editHighlighted,
                    holding,
                    meId,
                    selfNick,
                    album,
                    replyAvatar,
                    openProfile,
                    openActions,
                    startReply,
                    toggleReaction,
                    jumpToMessage,
                    cancelUpload,
                    openPhoto,
                    onAcceptGroupInvite,
                    onDeclineGroupInvite,
                    votePoll,
                    voicePlayed,
                    avatarBounceEnabled
                )
            }
        }
    }
}
