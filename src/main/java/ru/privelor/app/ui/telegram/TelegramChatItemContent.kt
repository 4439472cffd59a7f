package ru.privelor.app.ui.telegram

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.SoftwareKeyboardController
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.enrichedFrom
import ru.privelor.app.ui.chat.NewMessagesDivider
import ru.privelor.app.ui.chat.SwipeToReplyContainer
import ru.privelor.app.ui.discord.ImageAlbumIndex
import ru.privelor.app.ui.discord.ChatPhotoViewerState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.input.TextFieldValue

internal class TelegramChatItemContent(
    private val items: List<TgChatRow>,
    private val headerWindowYs: SnapshotStateMap<Int, Float>,
    private val albumIndex: ImageAlbumIndex,
    private val meId: String?,
    private val chatRows: List<TgChatRow>,
    private val stickyOverlay: State<TgStickyOverlay?>,
    private val actionMessage: MutableState<AuraMessage?>,
    private val hidingUnreadDivider: MutableState<Boolean>,
    private val messagesById: Map<String, AuraMessage>,
    private val pressingMsgId: MutableState<String?>,
    private val highlightMessageId: MutableState<String?>,
    private val actionMsgBounds: MutableState<Rect?>,
    private val onStartReply: (AuraMessage) -> Unit,
    private val editingMessageId: MutableState<String?>,
    private val editDraft: MutableState<TextFieldValue>,
    private val editOriginal: MutableState<String>,
    private val isGroupChat: Boolean,
    private val avatarsByUserId: Map<String, String>,
    private val onOpenProfile: (String, String, String?) -> Unit,
    private val selfNick: String,
    private val isOfficial: Boolean,
    private val isSaved: Boolean,
    private val peerReadAt: Long,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val context: Context,
    private val onToggleReaction: (String, String) -> Unit,
    private val onCancelUpload: (String) -> Unit,
    private val onJumpToMessage: (String) -> Unit,
    private val onVotePoll: (String, String) -> Unit,
    private val roomId: String,
    private val onVoicePlayed: (String, String) -> Unit,
    private val actionPressInWindow: MutableState<Offset?>,
    private val photoViewer: MutableState<ChatPhotoViewerState?>,
) {
    @Composable
    operator fun invoke(
        itemsScope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        when (row) {
            is TgChatRow.Day -> {
                DisposableEffect(index, HeaderWindowYDisposeEffect(headerWindowYs, index))
                val sticky = stickyOverlay.value
                // The sticky overlay draws this header itself, so the in-list copy is hidden.
                val hideInFlow = sticky?.hideHeaderIndex == index && stickyOverlay.value?.hideInFlow == true
                val chatDim = animateFloatAsState(
                    targetValue = if (actionMessage.value != null) 0.38f else 1f,
                    animationSpec = tween(150),
                    label = "tgDayDim",
                )
                val dayGf: androidx.compose.ui.graphics.GraphicsLayerScope.() -> Unit =
                    remember(hideInFlow, chatDim) { DayChipGraphicsLayer(hideInFlow, chatDim) }
                TgDateSeparator(
                    dayTs = row.dayTs,
                    modifier = Modifier
                        .onGloballyPositioned(
                            remember(index, headerWindowYs) { HeaderWindowYPositionCallback(headerWindowYs, index) },
                        )
                        .graphicsLayer(dayGf),
                    sticky = false,
                )
            }

            is TgChatRow.Unread -> {
                NewMessagesDivider(
                    color = TelegramColors.Blue,
                    visible = !hidingUnreadDivider.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp),
                )
            }

            is TgChatRow.Msg -> {
                var msg = row.msg
                msg.replyTo?.let { reply ->
                    if (!reply.deleted) {
                        val resolved = reply.enrichedFrom(messagesById[reply.id])
                        if (resolved !== reply) msg = msg.copy(replyTo = resolved)
                    }
                }
                val album = albumIndex.albumsByHeadId[msg.id]
                val isMe = !meId.isNullOrBlank() &&
                    !msg.userId.isBlank() &&
                    msg.userId.trim() == meId.trim()
                val prev = neighborTgMessage(chatRows, index, -1)
                val next = neighborTgMessage(chatRows, index, 1)
                val sticker = tgCanCompactMessage(prev, msg)
                val tail = !tgCanCompactMessage(msg, next)
                val isActionTarget = actionMessage.value?.id == msg.id
                val isPressTarget = pressingMsgId.value == msg.id
                val reveal = actionMessage.value != null &&
                    !isActionTarget
                val isHighlighted = highlightMessageId.value == msg.id
                val msgDim = animateFloatAsState(
                    targetValue = if (reveal) 0.38f else 1f,
                    animationSpec = tween(200),
                    label = "tgMsgDim",
                )
                val highlightScrim = animateFloatAsState(
                    targetValue = if (isActionTarget || isPressTarget || isHighlighted) 1f else 0f,
                    animationSpec = tween(
                        durationMillis = 420,
                        easing = FastOutSlowInEasing,
                    ),
                    label = "tgMsgHighlight",
                )
                Column(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    val onMsgGf: androidx.compose.ui.graphics.GraphicsLayerScope.() -> Unit =
                        remember(msgDim) { RowAlphaGraphicsLayer(msgDim) }
                    val onMsgPos: (androidx.compose.ui.layout.LayoutCoordinates) -> Unit = remember(
                        isActionTarget,
                        isPressTarget,
                    ) { ActionBoundsCallback(isActionTarget, isPressTarget, actionMsgBounds) }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer(onMsgGf)
                            // Keeps the targeted message above its neighbours.
                            .zIndex(if (isActionTarget || isPressTarget) 8f else 0f)
                            .onGloballyPositioned(onMsgPos),
                    ) {
                        val highlightGf: androidx.compose.ui.graphics.GraphicsLayerScope.() -> Unit =
                            remember(highlightScrim) { HighlightGraphicsLayer(highlightScrim) }
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .graphicsLayer(highlightGf)
                                .background(
                                    if (isHighlighted) {
                                        TelegramColors.Blue.copy(alpha = 0.38f)
                                    } else {
                                        Color.Black.copy(alpha = 0.45f)
                                    },
                                ),
                        )
                        val swipeReplyEnabled = (!msg.isSystem || msg.isCallSystem) &&
                            !msg.isUploading &&
                            actionMessage.value == null
                        val onMsgReply: () -> Unit = remember(onStartReply, msg) {
                            CancelEditThenReply(onStartReply, msg, editingMessageId, editDraft, editOriginal)
                        }
                        SwipeToReplyContainer(
                            enabled = swipeReplyEnabled,
                            onReply = onMsgReply,
                        ) {
                            TelegramMessageRow(
                                isGroupChat = isGroupChat,
                                mine = isMe,
                                displayMsg = msg,
                                clusterEnd = tail,
                                avatarsByUserId = avatarsByUserId,
                                onOpenProfile = onOpenProfile,
                                selfNick = selfNick,
                                compact = sticker,
                                isOfficial = isOfficial,
                                isSaved = isSaved,
                                peerReadAt = peerReadAt,
                                meId = meId.orEmpty(),
                                focusManager = focusManager,
                                keyboard = keyboard,
                                context = context,
                                onToggleReaction = onToggleReaction,
                                onCancelUpload = onCancelUpload,
                                album = album.orEmpty(),
                                onJumpToMessage = onJumpToMessage,
                                onVotePoll = onVotePoll,
                                roomId = roomId,
                                onVoicePlayed = onVoicePlayed,
                                actionMessageState = actionMessage,
                                pressingMsgIdState = pressingMsgId,
                                actionPressInWindowState = actionPressInWindow,
                                photoViewerState = photoViewer,
                            ).Content()
                        }
                    }
                }
            }
        }
    }
}
