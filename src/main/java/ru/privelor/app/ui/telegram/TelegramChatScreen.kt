/*
 * Builds the open chat of the Telegram-like look. The controller's messages become rows (day
 * headers, an unread divider, messages with album followers hidden), which a LazyColumn lays out
 * under the header, friend, call and pinned bars and above the composer, with overlays for the
 * action menu, forwarding, readers, the members drawer and the photo viewer. TelegramChat keeps
 * the screen's own state in remembered MutableStates and hands them to helpers and collectors;
 * most scroll state is keyed on roomId, so another chat starts fresh. Several snapshotFlow effects
 * steer scrolling: the first landing on the tail, paging older history with an anchor row held in
 * place, following new messages, saving the reading place and fading the unread divider. User
 * actions go to the controller through one TgChatActions, and the system back closes the topmost
 * overlay first.
 */
package ru.privelor.app.ui.telegram

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.privelor.app.data.AuraMessage
import ru.privelor.app.data.AttachmentKind
import ru.privelor.app.data.absoluteMediaUrl
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.peerReadCursor
import ru.privelor.app.data.DiscordUiState
import ru.privelor.app.data.VoiceCallTarget
import ru.privelor.app.data.sameAuraUserId
import ru.privelor.app.data.telegramChatStatusLabel
import ru.privelor.app.ui.chat.MentionPickerPanel
import ru.privelor.app.ui.chat.MentionPickerStyle
import ru.privelor.app.ui.chat.TailAnchor
import ru.privelor.app.ui.chat.chatMentionMembers
import ru.privelor.app.ui.chat.filterMentionCandidates
import ru.privelor.app.ui.chat.insertMention
import ru.privelor.app.ui.chat.mentionQueryAt
import ru.privelor.app.ui.chat.LocalVoiceListenMeta
import ru.privelor.app.ui.chat.VoiceListenController
import ru.privelor.app.ui.chat.VoiceListenMeta
import ru.privelor.app.ui.discord.mediaUrlForMessage
import ru.privelor.app.ui.discord.EmojiPickerPanel
import ru.privelor.app.ui.discord.EmojiPickerVariant
import ru.privelor.app.ui.discord.AcceptFriend
import ru.privelor.app.ui.discord.ChatPhotoViewerState
import ru.privelor.app.ui.discord.ComposerAttachSheet
import ru.privelor.app.ui.discord.HeaderIconButton
import ru.privelor.app.ui.discord.ImageAlbumIndex
import ru.privelor.app.ui.discord.MessageReadersPanel
import ru.privelor.app.ui.discord.RejectFriend
import ru.privelor.app.ui.discord.StagedAttachStrip

/** Photos of one album share an albumId: the first stands for the album, the others are hidden in the list. */
internal fun tgAlbumIndex(messages: List<AuraMessage>): ImageAlbumIndex {
    // Only ids that share a non-blank albumId with at least one other message form an album; a
    // message alone with its albumId stays an ordinary row. groupBy keeps the order of [messages],
    // so the head is the earliest in that list. Example: a, b, c with album X and d with album Y
    // give albumsByHeadId {a: [a, b, c]} and hidden {b, c}, and d is shown as usual.
    val albums = messages.filter { !it.albumId.isNullOrBlank() }.groupBy { it.albumId!! }.values.filter { it.size > 1 }
    // The hidden set is every member after the head, so each album takes one row in the list.
    return ImageAlbumIndex(
        albumsByHeadId = albums.associate { it.first().id to it },
        hiddenIds = albums.flatMap { it.drop(1) }.map { it.id }.toSet(),
    )
}

/** The list's rows: a day header where the day changes, the unread divider, the messages. */
internal fun tgChatRows(messages: List<AuraMessage>, albumIndex: ImageAlbumIndex, unreadDividerId: String?): List<TgChatRow> {
    // Messages are walked in order and cut into runs by calendar day, in the device's default time
    // zone because Calendar.getInstance is used.
    val days = ArrayList<TgDayGroup>()
    var run = ArrayList<AuraMessage>()
    val cal = Calendar.getInstance()
    for (m in messages) {
        if (m.id in albumIndex.hiddenIds) continue
        cal.timeInMillis = m.createdAt
        // Year plus day-of-year, so the same day number in two years never shares a key; the key
        // is only compared for equality, never sorted.
        val day = "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.DAY_OF_YEAR)}"
        // Only the last group is compared, so groups follow the order of the messages rather than
        // being merged by day.
        if (days.lastOrNull()?.dayKey != day) {
            // A fresh list is started because the group just added holds a reference to `run`;
            // later messages must go into the new group's list.
            run = ArrayList()
            days.add(TgDayGroup(day, m.createdAt, run))
        }
        run.add(m)
    }
    // Capacity covers every message, one header per day and the one divider; hidden album members
    // make it a slight overestimate.
    val rows = ArrayList<TgChatRow>(messages.size + days.size + 1)
    for (d in days) {
        rows.add(TgChatRow.Day(d.dayKey, d.dayTs))
        for (m in d.messages) {
            // The divider goes right before the message whose id matches. If that message is
            // hidden in an album or absent, no divider row is made.
            if (m.id == unreadDividerId) rows.add(TgChatRow.Unread)
            rows.add(TgChatRow.Msg(m))
        }
    }
    return rows
}

/**
 * Keys must be unique and stable across recompositions. Messages are keyed by their bare id, and
 * firstVisibleMessage relies on this when it matches an item key to a message id.
 */
private fun TgChatRow.key(): String = when (this) {
    is TgChatRow.Day -> "day:$dayKey"
    TgChatRow.Unread -> "unread"
    is TgChatRow.Msg -> msg.id
}

/** The open chat of the Telegram-like look. */
@Composable
internal fun TelegramChat(controller: DiscordController, state: DiscordUiState, onBlockChatSwipe: (Boolean) -> Unit = {}, onOpenInfo: (TgChatActions) -> Unit = {}) {
    // Compose locals are read once per composition and passed down to the item content and the
    // helpers.
    val context = LocalContext.current
    // Kept for the whole chat; the action menu reads the recent emoji from it.
    val prefs = remember { AuraPrefs(context) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // An empty string when no room is open; calls that tell the controller about composer activity
    // check isNotBlank first.
    val roomId = state.room?.id.orEmpty()
    val meId = state.me?.id

    // The message whose menu is open. When non-null it draws TgMessageActionsMenu, blocks the
    // swipe back and is closed first by back after the viewer and the attach sheet.
    val actionMessage = remember { mutableStateOf<AuraMessage?>(null) }
    // Set and cleared together with actionMessage; the item content uses it for the held bubble.
    val pressingMsgId = remember { mutableStateOf<String?>(null) }
    // Set by a jump for 1.6 seconds, so the target bubble lights up briefly.
    val highlightMessageId = remember { mutableStateOf<String?>(null) }
    val actionMsgBounds = remember { mutableStateOf<Rect?>(null) }
    val actionPressInWindow = remember { mutableStateOf<Offset?>(null) }
    val photoViewer = remember { mutableStateOf<ChatPhotoViewerState?>(null) }
    val editingMessageId = remember { mutableStateOf<String?>(null) }
    val editDraft = remember { mutableStateOf(TextFieldValue("")) }
    val editOriginal = remember { mutableStateOf("") }
    // True only during the divider's 450 ms fade, between the 4-second wait and the controller
    // clearing it.
    val hidingUnreadDivider = remember { mutableStateOf(false) }
    // Written by UnreadDividerCollector from whether the armed list rests at its tail; it starts
    // the timed removal of the divider below.
    val readAllUnread = remember { mutableStateOf(false) }
    val headerWindowYs = remember { mutableStateMapOf<Int, Float>() }
    val stickyOverlay = remember { mutableStateOf<TgStickyOverlay?>(null) }
    val forwarding = remember { mutableStateOf<AuraMessage?>(null) }
    val searchOpen = remember { mutableStateOf(false) }
    val membersOpen = remember { mutableStateOf(false) }
    val attachOpen = remember { mutableStateOf(false) }
    // Built on the application context; VoiceListenDisposable gives its disposal, and
    // runVoiceListenTicks runs while the effect is active.
    val listen = remember { VoiceListenController(context.applicationContext) }
    DisposableEffect(listen) { VoiceListenDisposable(listen) }
    LaunchedEffect(listen) { runVoiceListenTicks(listen, isActive) }

    // Recomputed only when the messages list instance changes; the rows also depend on the divider
    // id.
    val albumIndex = remember(state.messages) { tgAlbumIndex(state.messages) }
    val rows = remember(state.messages, state.unreadDividerMessageId, albumIndex) {
        tgChatRows(state.messages, albumIndex, state.unreadDividerMessageId)
    }
    // These wrappers let collectors that were launched once per room read the newest rows and
    // album index without being restarted.
    val latestRows = rememberUpdatedState(rows)
    val latestAlbumIndex = rememberUpdatedState(albumIndex)
    // An id lookup for the item content, rebuilt with the messages.
    val messagesById = remember(state.messages) { state.messages.associateBy { it.id } }
    // Members without a resolved avatar are left out of the map rather than mapped to null.
    val avatars = remember(state.members) {
        state.members.mapNotNull { u -> u.resolvedAvatar()?.let { u.id to it } }.toMap()
    }
    val listState = rememberLazyListState()
    // Remembered per controller, so the collectors that receive it keep one reference.
    val onReadingAtTail = remember(controller) { SetReadingAtTailReference(controller) }
    // Files shared into this chat come in through the actions, and a new share brings new ones.
    val staged = controller.stagedComposerAttach.collectAsState().value?.takeIf { it.channelId == roomId && roomId.isNotBlank() }
    // Read so that a group's voice call starting or ending gives the chat its join bar anew.
    val groupVoices = controller.voiceCalls.activeGroupVoices.collectAsState().value
    // Rebuilt only when the staged share, the group calls or the room change. Otherwise the same
    // instance is kept, which is also the one handed up to the info page.
    val actions = remember(controller, staged, groupVoices, roomId) {
        TgChatActions(
            onBack = controller::backToHome,
            onDraft = SetDraftAction(controller),
            onSend = SendMessageAction(controller),
            // The person of a direct chat, or the whole group; the call host asks before it rings.
            onStartVoiceCall = {
                val s = controller.state.value
                val target = if (s.chatIsGroup) VoiceCallTarget(s.room?.id, null, "", true, s.chatTitle, s.members)
                else VoiceCallTarget(s.room?.id, s.chatPeerId, s.chatTitle, false, "", emptyList())
                controller.voiceCalls.prepareOutgoing(target)
            },
            onForwardMessage = ForwardMessageAction(controller),
            onToggleReaction = ToggleReactionAction(controller),
            onStartReply = StartReplyAction(controller),
            onClearReply = ClearReplyAction(controller),
            onDeleteMessage = DeleteMessageAction(controller),
            onEditMessage = EditMessageAction(controller),
            onSetMessagePinned = SetMessagePinnedAction(controller),
            onSendAttachments = SendChatAttachmentsAction(controller),
            onSendCaptioned = controller::sendChatAttachments,
            incomingAttach = staged?.uris.orEmpty(),
            incomingAttachToken = staged?.token ?: 0,
            onIncomingAttachConsumed = { controller.stagedComposerAttach.value = null },
            onSendGif = SendGifFromUrlAction(controller),
            onSendVoiceNote = SendVoiceNoteAction(controller),
            onSendVideoNote = SendVideoNoteAction(controller),
            onVoicePlayed = MarkVoicePlayedAction(controller),
            onCreatePoll = CreatePollAction(controller),
            onBlockChatSwipe = onBlockChatSwipe,
            onClearUnreadDivider = ClearUnreadDividerReference(controller),
            onLiveUnreadDivider = EnsureLiveUnreadDividerReference(controller),
            onAddFriend = { id, nick -> controller.sendFriendRequestToUser(AuraUser(id, nick)) },
            onAcceptFriend = AcceptFriend(controller),
            onRejectFriend = RejectFriend(controller),
            onJumpConsumed = ConsumeChatJumpReference(controller),
            onRequestMessageReaders = RequestMessageReadersReference(controller),
            onClearMessageReaders = ClearMessageReadersReference(controller),
            onInviteToGroup = InviteToGroupAction(controller),
            onUpdateGroup = UpdateGroupDmAction(controller),
            joinVoice = controller.voiceCalls.activeGroupVoice(roomId),
        )
    }
    // TelegramApp then shows the info page with these same actions.
    val openInfo = { onOpenInfo(actions) }
    // What was shared in is taken into the composer once, and shown there until it is sent.
    val incoming = remember(roomId) { mutableStateOf<List<Uri>>(emptyList()) }
    // Each new share brings a new token and reruns this. Consuming it nulls the controller's
    // staged value, which rebuilds the actions with token 0 and an empty list; the rerun that
    // follows returns at the empty check, so the files are taken only once.
    LaunchedEffect(actions.incomingAttachToken) {
        if (actions.incomingAttach.isEmpty()) return@LaunchedEffect
        incoming.value = actions.incomingAttach
        actions.onIncomingAttachConsumed()
    }

    // Each press closes exactly one layer, in the order: photo viewer, attach sheet, message menu,
    // forward sheet, readers panel, members drawer, search, and only then the home.
    BackHandler {
        when {
            photoViewer.value != null -> photoViewer.value = null
            attachOpen.value -> attachOpen.value = false
            actionMessage.value != null -> {
                actionMessage.value = null
                pressingMsgId.value = null
            }
            forwarding.value != null -> forwarding.value = null
            // The readers panel lives in the controller's state, so it is closed through the
            // actions, not a local flag.
            state.messageReadersMessageId != null -> actions.onClearMessageReaders()
            membersOpen.value -> membersOpen.value = false
            searchOpen.value -> {
                searchOpen.value = false
                // Closing search also clears the controller's query and hits.
                controller.clearChatSearch()
            }
            else -> BackToHomeHandler(controller)()
        }
    }
    // A swipe back to the home waits while the viewer, a sheet, the menu or a drawer is open.
    val blockSwipe = photoViewer.value != null || attachOpen.value || actionMessage.value != null || forwarding.value != null || membersOpen.value
    // Reruns whenever blockSwipe flips and pushes the new value up to the swipe wrapper.
    // BlockChatSwipeReset gives the disposal, which runs before the next value or when the chat
    // leaves composition.
    DisposableEffect(blockSwipe) {
        actions.onBlockChatSwipe(blockSwipe)
        BlockChatSwipeReset(actions.onBlockChatSwipe)
    }

    // The first look at a chat lands on its newest message; only then may scrolling up load older pages.
    val historyPagerArmed = remember(roomId) { mutableStateOf(false) }
    // While true, the anchor effect below puts the anchor row back after an older page has loaded.
    val historyScrollLock = remember(roomId) { mutableStateOf(false) }
    // The message id and pixel offset to restore, written by the history collectors.
    val historyAnchorId = remember(roomId) { mutableStateOf<String?>(null) }
    val historyAnchorOffset = remember(roomId) { mutableIntStateOf(0) }
    // Whether the anchor should be restored; the anchor collector's effect restarts when it flips.
    val historyFollow = remember(roomId) { mutableStateOf(false) }
    // The first non-empty row count scrolls to the bottom and arms the pager. After that the armed
    // check makes later size changes do nothing, until a new room resets both the flag and this
    // effect.
    LaunchedEffect(roomId) {
        snapshotFlow { latestRows.value.size }.collectLatest { if (it > 0 && !historyPagerArmed.value) {
            scrollToBottomAfterFrame(listState)
            historyPagerArmed.value = true
        } }
    }
    // Restarts when hasMore or loading flips, because the collector takes both as constructor
    // values. It sees each change of the first visible index or row count.
    LaunchedEffect(roomId, state.historyHasMore, state.historyLoading) {
        snapshotFlow { listState.firstVisibleItemIndex to listState.layoutInfo.totalItemsCount }
            .collect(
                TgChatHistoryPagerCollector<Unit>(
                    state.historyHasMore, state.historyLoading, listState, LoadOlderHistoryAction(controller),
                    historyPagerArmed, historyScrollLock, historyAnchorId, historyAnchorOffset, historyFollow, latestRows,
                ),
            )
    }
    // An older page keeps the row the reader was looking at in its place.
    LaunchedEffect(rows, state.historyLoading) {
        // Does nothing while a page is still loading or when no lock was set; it acts on the row
        // update that comes once loading ends.
        if (state.historyLoading || !historyScrollLock.value) return@LaunchedEffect
        val anchor = historyAnchorId.value
        val idx = rows.indexOfFirst { it is TgChatRow.Msg && it.msg.id == anchor }
        // scrollToItem puts the anchor at the viewport's top, and the negated offset then moves it
        // back to where it was. Example: an anchor saved at offset -40 (40 px above the top) gets
        // +40.
        if (historyFollow.value && idx >= 0) {
            listState.scrollToItem(idx)
            listState.scroll { tgChatHistoryPagerScroll(this, -historyAnchorOffset.intValue) }
        }
        // All three are cleared even when the anchor is not among the rows, so the lock never
        // outlives one load.
        historyFollow.value = false
        historyAnchorId.value = null
        historyScrollLock.value = false
    }

    // While an older page loads, the anchor follows the row the reader scrolls to.
    val historyStartSize = remember(roomId, historyFollow.value) { state.messages.size }
    // Restarts on each count change, so the collector always gets the current size.
    LaunchedEffect(roomId, historyFollow.value, state.messages.size) {
        // Emits the id and offset of the first message on screen, or null over an empty list.
        snapshotFlow { listState.firstVisibleMessage(latestRows.value) }
            .collect(TgChatHistoryAnchorCollector(state.messages.size, historyStartSize, historyFollow, historyAnchorId, historyAnchorOffset))
    }

    // Following the tail: new messages scroll into view while the reader rests at the bottom.
    val tailAnchor = remember(roomId) { TailAnchor() }
    // Stays -1 until the layout collector sees a row count for this room. It is an IntRef because
    // the collector writes it without needing a recomposition.
    val laidOutCount = remember(roomId) { Ref.IntRef().apply { element = -1 } }
    // A local count given to tgChatListLayout and raised for missed messages; the badge itself
    // shows state.chatMissedBelow.
    val missedBelow = remember(roomId) { mutableIntStateOf(0) }
    // Starts true for each room; sending from the composer sets it true again.
    val stickToBottom = remember(roomId) { mutableStateOf(true) }
    val fingerDown = remember { mutableStateOf(false) }
    val userDragged = remember { mutableStateOf(false) }
    // Lets the collector read whether the menu is open without restarting.
    val messageMenuNow = rememberUpdatedState(actionMessage.value != null)
    // Five ints per snapshot: scrolling, at tail, dragged, armed and the row count. List equality
    // skips repeats. collectLatest cancels a running tgChatListLayout when a new snapshot comes.
    // Example: [0, 1, 0, 1, 42] means resting at the tail of 42 armed rows.
    LaunchedEffect(roomId) {
        snapshotFlow {
            val info = listState.layoutInfo
            // At the tail means the last laid-out item is the last row; an empty list is never at
            // its tail.
            val atTail = info.totalItemsCount > 0 && info.visibleItemsInfo.lastOrNull()?.index == info.totalItemsCount - 1
            listOf(
                if (listState.isScrollInProgress) 1 else 0,
                if (atTail) 1 else 0,
                if (userDragged.value) 1 else 0,
                if (historyPagerArmed.value) 1 else 0,
                info.totalItemsCount,
            )
        }.collectLatest {
            tgChatListLayout(
                it, laidOutCount, tailAnchor, onReadingAtTail, messageMenuNow, listState,
                missedBelow, stickToBottom, fingerDown, userDragged,
            )
        }
    }
    // A finger on the list leaves the tail at once; a flush tail keeps up with its last item growing.
    LaunchedEffect(listState) {
        // Presses and drags on the list are reported through the list's interaction source.
        listState.interactionSource.interactions
            .collect(TgChatListDragCollector(tailAnchor, onReadingAtTail, fingerDown, userDragged, userDragged, stickToBottom))
    }
    // Stays -1 until the flush collector measures the tail overflow.
    val prevOverflow = remember(roomId) { Ref.IntRef().apply { element = -1 } }
    // Unlike the layout check, the tail here is canScrollForward being false. The fourth slot is
    // always 0, and the fifth is tailOverflow: Int.MAX_VALUE while the last row is off screen.
    // Plain collect handles every snapshot in turn.
    LaunchedEffect(roomId) {
        snapshotFlow {
            val atTail = !listState.canScrollForward
            listOf(if (listState.isScrollInProgress) 1 else 0, if (atTail) 1 else 0, if (userDragged.value) 1 else 0, 0, listState.tailOverflow())
        }.collect(TgChatListFlushCollector(prevOverflow, tailAnchor, listState))
    }
    // Keyed on the newest message's id, so a new message, or a local copy at the end being
    // replaced by one with a new id, reruns it.
    val lastMessage = state.messages.lastOrNull()
    LaunchedEffect(lastMessage?.id) {
        val last = lastMessage ?: return@LaunchedEffect
        // Before the first landing on the tail, nothing follows; that landing already ends at the
        // bottom.
        if (!historyPagerArmed.value) return@LaunchedEffect
        val mine = sameAuraUserId(last.userId, meId)
        // The list scrolls down when TailAnchor follows (given whether the message is mine and
        // whether the menu is open) or when stickToBottom is set. Otherwise a message from someone
        // else counts as missed and asks for the live divider; a message of mine that is not
        // followed changes nothing.
        if (tailAnchor.followIncoming(mine, actionMessage.value != null) || stickToBottom.value) {
            scrollToBottomAfterFrame(listState)
        } else if (!mine) {
            missedBelow.intValue += 1
            actions.onLiveUnreadDivider(roomId)
        }
    }
    // The reader's place is kept for the chat list's return; reaching the tail marks the chat read.
    val restoredPlace = remember { mutableStateOf(true) }
    // Index, scroll offset, at-bottom flag and empty flag. state.keepChatPlace is read from the
    // state this effect started with, since the effect restarts only with roomId.
    LaunchedEffect(roomId) {
        snapshotFlow {
            val info = listState.layoutInfo
            val atBottom = !listState.canScrollForward
            listOf(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, if (atBottom) 1 else 0, if (info.totalItemsCount == 0) 1 else 0)
        }.collect {
            saveChatPlaceFromState(it, onReadingAtTail, state.keepChatPlace, latestRows.value, controller::saveChatPlace, restoredPlace)
        }
    }
    // The unread divider fades once everything below it has been read.
    LaunchedEffect(roomId) {
        // True once the pager is armed and the list cannot scroll further down.
        snapshotFlow { historyPagerArmed.value && !listState.canScrollForward }.collect(UnreadDividerCollector(hidingUnreadDivider, readAllUnread))
    }
    // Runs only while the unread below has been read and a divider exists; a change of either
    // cancels a pending removal.
    LaunchedEffect(readAllUnread.value, state.unreadDividerMessageId) {
        if (!readAllUnread.value || state.unreadDividerMessageId == null) return@LaunchedEffect
        // Timed on the main thread's clock, as the frames are (a bare delay here runs on a timer thread of its own).
        withContext(Dispatchers.Main) {
            // The divider shows for 4 seconds, fades for 450 ms, and is then cleared in the
            // controller, so it is gone 4.45 seconds after the reader reached the bottom.
            delay(4_000)
            hidingUnreadDivider.value = true
            delay(450)
            actions.onClearUnreadDivider()
            hidingUnreadDivider.value = false
        }
    }
    LaunchedEffect(roomId) {
        // Each change of the first visible row lets the collector warm the media around it.
        snapshotFlow { listState.firstVisibleItemIndex }.collect(TgChatMediaWarmupCollector(context, latestRows))
    }
    LaunchedEffect(Unit) {
        // The wallpaper is preloaded on the IO pool, then the emoji on the effect's own context,
        // once per composition of the chat.
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { preloadWallpaper(context.applicationContext) }
        ensureEmojiLoaded(context.applicationContext)
    }
    val latestMessages = rememberUpdatedState(state.messages)
    // Reruns on each count change and reads latestMessages, so the task works on the newest list,
    // off the main thread.
    LaunchedEffect(roomId, state.messages.size) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { TgChatMediaWarmupTask(latestMessages, context).warm() }
    }
    // A jump (search hit, pinned bar, reply quote) scrolls to its message and lights it up.
    LaunchedEffect(state.chatJumpNonce) {
        // Keyed on the nonce, so the same message can be jumped to twice. There is no jump when no
        // target id is set.
        val target = state.chatJumpMessageId ?: return@LaunchedEffect
        // Waits up to 8 seconds for the target's row. The pair is the id to light up and the row
        // index to scroll to.
        val found = withTimeoutOrNull(8_000) { awaitVisibleRow(target, latestAlbumIndex, latestRows) }
        // The jump is consumed whether or not its row was found, so a stale jump is not tried
        // again.
        actions.onJumpConsumed()
        if (found == null) return@LaunchedEffect
        listState.scrollToItem(found.second)
        highlightMessageId.value = found.first
        delay(1_600)
        highlightMessageId.value = null
    }
    // A chat shorter than the screen is lifted so its messages rest at the bottom.
    val shortLift = remember(roomId) { mutableIntStateOf(0) }
    val shortLiftApplied = remember(roomId) { Ref.IntRef() }
    LaunchedEffect(roomId) {
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()
            val fits = last != null && info.visibleItemsInfo.size == info.totalItemsCount
            // Slots: fits flag, viewport height, 0, the span from the first visible row's top to
            // the last one's bottom plus the current lift, and 0. An IntArray compares by
            // identity, so every recomputed snapshot reaches the collector.
            intArrayOf(if (fits) 1 else 0, info.viewportSize.height, 0, (last?.let { it.offset + it.size - info.visibleItemsInfo.first().offset } ?: 0) + shortLiftApplied.element, 0)
        }.collect(TelegramChatShortLiftCollector(shortLiftApplied, shortLift))
    }
    // Set from whether the list is scrolling; it shows the pinned day chip.
    val stickyDateVisible = remember(roomId) { mutableStateOf(false) }
    // The badge's tap has no coroutine of its own, so it launches its scroll in this scope.
    val missedScope = rememberCoroutineScope()
    LaunchedEffect(listState.isScrollInProgress) { stickyDateVisibility(listState.isScrollInProgress, stickyDateVisible) }
    // The peer sees "печатает…" while the draft has text.
    val typing = state.draft.isNotBlank() && editingMessageId.value == null
    LaunchedEffect(roomId, typing) {
        if (roomId.isNotBlank()) SetComposerActivityReference(controller)(roomId, typing)
    }
    // A message's menu opened on its local copy acts on the server's copy once it has come.
    LaunchedEffect(state.messages) {
        val held = actionMessage.value?.takeIf { it.id.startsWith("local:") } ?: return@LaunchedEffect
        state.messages.firstOrNull { it.clientId == held.clientId && !it.id.startsWith("local:") }?.let { actionMessage.value = it; pressingMsgId.value = it.id }
    }

    // Built on each composition from the current rows and state; the rows go in both as items and
    // as chatRows.
    val itemContent = TelegramChatItemContent(
        items = rows,
        headerWindowYs = headerWindowYs,
        albumIndex = albumIndex,
        meId = meId,
        chatRows = rows,
        stickyOverlay = stickyOverlay,
        actionMessage = actionMessage,
        hidingUnreadDivider = hidingUnreadDivider,
        messagesById = messagesById,
        pressingMsgId = pressingMsgId,
        highlightMessageId = highlightMessageId,
        actionMsgBounds = actionMsgBounds,
        onStartReply = actions.onStartReply,
        editingMessageId = editingMessageId,
        editDraft = editDraft,
        editOriginal = editOriginal,
        isGroupChat = state.chatIsGroup,
        avatarsByUserId = avatars,
        onOpenProfile = { _, _, _ -> },
        selfNick = state.me?.nick.orEmpty(),
        isOfficial = state.chatOfficial,
        isSaved = state.dms.any { it.id == state.chatDmId && it.isSaved },
        peerReadAt = peerReadCursor(state.peerReadAtByChannel, state.dms, roomId, state.chatDmId),
        focusManager = focusManager,
        keyboard = keyboard,
        context = context,
        onToggleReaction = actions.onToggleReaction,
        onCancelUpload = CancelChatUploadReference(controller),
        onJumpToMessage = JumpToChatMessageReference(controller),
        onVotePoll = VotePollReference(controller),
        roomId = roomId,
        onVoicePlayed = actions.onVoicePlayed,
        actionPressInWindow = actionPressInWindow,
        photoViewer = photoViewer,
    )

    // The listen bar's header: who wrote the voice message playing and when.
    val listenMsg = state.messages.firstOrNull { it.id == listen.activeId }
    // Bubbles and the listen bar below find the player and its header through these locals.
    CompositionLocalProvider(
        LocalTgVoiceListen provides listen,
        LocalVoiceListenMeta provides VoiceListenMeta(listenMsg?.nick ?: listen.author, listenMsg?.createdAt ?: 0L),
    ) {
        Box(Modifier.fillMaxSize()) {
            // Drawn first, under the whole chat.
            TelegramChatWallpaper("pattern")
            Column(Modifier.fillMaxSize()) {
                TgChatHeader(controller, state, searchOpen, membersOpen, openInfo, actions.onStartVoiceCall)
                TgFriendBar(state, actions)
                TelegramVoiceListenBar(listen)
                // A group's call going on that I am not in: who talks there, and a way in.
                actions.joinVoice?.takeIf { voice -> voice.participants.none { sameAuraUserId(it.id, meId) } }?.let { voice ->
                    Row(
                        Modifier.fillMaxWidth().background(TelegramColors.Surface).padding(horizontal = 14.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Идёт звонок", color = TelegramColors.Blue, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Text(voice.participants.joinToString { it.nick }, color = TelegramColors.Text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Text(
                            "Присоединиться",
                            Modifier.clickable { controller.voiceCalls.joinActiveGroupCall(voice.roomId) }.padding(8.dp),
                            color = TelegramColors.Blue,
                            fontSize = 14.sp,
                        )
                    }
                }
                // Only the last pin is shown; a tap jumps to that message.
                state.roomPins.lastOrNull()?.let { pin ->
                    Column(
                        Modifier.fillMaxWidth().background(TelegramColors.Surface)
                            .clickable { JumpToChatMessageReference(controller)(pin.id) }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    ) {
                        Text("Закреплённое сообщение", color = TelegramColors.Blue, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text(pin.previewSnippet(), color = TelegramColors.Text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The lift in pixels becomes the list's top padding in dp.
                    val liftTop = with(LocalDensity.current) { shortLift.intValue.toDp() }
                    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = androidx.compose.foundation.layout.PaddingValues(top = liftTop)) {
                        // Each row's key comes from TgChatRow.key.
                        items(rows.size, key = ItemKey({ (it as TgChatRow).key() }, rows), contentType = IndexedItemNoKey(rows)) { i -> itemContent(this, i) }
                    }
                    // While the list moves, the day of its top row stays pinned above it: the next day's chip
                    // pushes it up, and the list's own chip under it is hidden.
                    LaunchedEffect(rows) {
                        // The chip shows the nearest day header at or above the top row, or
                        // nothing over a list with no day rows.
                        snapshotFlow {
                            val top = listState.firstVisibleItemIndex
                            val dayIndex = (top downTo 0).firstOrNull { rows.getOrNull(it) is TgChatRow.Day } ?: return@snapshotFlow null
                            val day = rows[dayIndex] as TgChatRow.Day
                            val next = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index > top && rows.getOrNull(it.index) is TgChatRow.Day }
                            // The next visible header pushes the chip up once it comes closer than
                            // its own height. Example: a header 40 px tall at offset 25 gives -15;
                            // at offset 60 it gives 0.
                            val pushY = next?.let { (it.offset - it.size).coerceAtMost(0).toFloat() } ?: 0f
                            // The last field is true when the top row is the day header itself and
                            // the chip is showing.
                            TgStickyOverlay(day.dayKey, day.dayTs, pushY, dayIndex, dayIndex == top && stickyDateVisible.value)
                        }.collect { stickyOverlay.value = it }
                    }
                    // The chip is drawn only while the list is scrolling.
                    if (stickyDateVisible.value) {
                        stickyOverlay.value?.let { o ->
                            TgDateSeparator(o.dayTs, Modifier.align(Alignment.TopCenter).graphicsLayer { translationY = o.pushY }, sticky = true)
                        }
                    }
                    // Messages that came in below the reader's place; a tap goes down to them.
                    if (state.chatMissedBelow > 0) {
                        Text(
                            "↓ ${state.chatMissedBelow}",
                            Modifier.align(Alignment.BottomEnd).padding(12.dp).clip(RoundedCornerShape(16.dp)).background(TelegramColors.Blue)
                                .clickable { missedScope.launch { scrollToBottomAfterFrame(listState) } }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = TelegramColors.Text,
                            fontSize = 14.sp,
                        )
                    }
                }
                // Sending anything sets stickToBottom, so the list follows the new message down.
                TgComposer(controller, actions, state, editingMessageId, editDraft, editOriginal, incoming, { attachOpen.value = true }) {
                    stickToBottom.value = true
                }
            }
            // Hits cover the list only once the query has text; the 110 dp pad leaves the header
            // and search field showing.
            if (searchOpen.value && state.chatSearchQuery.isNotBlank()) {
                TgChatSearchHits(state, Modifier.padding(top = 110.dp)) { hit ->
                    searchOpen.value = false
                    controller.clearChatSearch()
                    JumpToChatMessageReference(controller)(hit.id)
                }
            }
            // The sheet is always composed and shown through `visible`. A GIF takes the draft as
            // its caption and then empties it.
            ComposerAttachSheet(
                visible = attachOpen.value,
                onDismiss = { attachOpen.value = false },
                onPickUris = actions.onSendAttachments,
                onPickUri = { uri -> actions.onSendAttachments(listOf(uri)) },
                onPickGif = { gif ->
                    actions.onSendGif(gif.sendUrl, state.draft)
                    actions.onDraft("")
                },
                onCreatePoll = actions.onCreatePoll,
                onAttachActivity = { _, active -> if (roomId.isNotBlank()) controller.setComposerActivity(roomId, active) },
                caption = state.draft,
                onCaptionChange = actions.onDraft,
                telegramStyle = true,
            )
    // The menu is drawn over the chat for the held message, with its own dim scrim.
    actionMessage.value?.let { msg ->
                TgMessageActionsMenu(
                    msg = msg,
                    mine = sameAuraUserId(msg.userId, meId),
                    meId = meId,
                    prefs = prefs,
                    onDismiss = {
                        actionMessage.value = null
                        pressingMsgId.value = null
                    },
                    onReact = { emoji -> actions.onToggleReaction(msg.id, emoji) },
                    onReply = { CancelEditThenReply(actions.onStartReply, msg, editingMessageId, editDraft, editOriginal)() },
                    onEdit = {
                        editingMessageId.value = msg.id
                        editOriginal.value = msg.text
                        editDraft.value = TextFieldValue(msg.text, TextRange(msg.text.length))
                    },
                    onPin = { actions.onSetMessagePinned(msg.id, !msg.pinned) },
                    onForward = { forwarding.value = msg },
                    onReaders = { actions.onRequestMessageReaders(msg.id, roomId) },
                    onDelete = { actions.onDeleteMessage(msg.id) },
                    onCall = actions.onStartVoiceCall,
                )
            }
            // Picking a chat forwards the message and closes the sheet.
            forwarding.value?.let { msg ->
                TgForwardSheet(state) { channelId ->
                    actions.onForwardMessage(msg.id, roomId, channelId)
                    forwarding.value = null
                }
            }
            // The readers panel fills the screen over the chat while the controller has a message
            // for it.
            if (state.messageReadersMessageId != null) {
                MessageReadersPanel(
                    readers = state.messageReaders,
                    loading = state.messageReadersLoading,
                    error = state.messageReadersError,
                    telegramStyle = true,
                    onBack = actions.onClearMessageReaders,
                    modifier = Modifier.fillMaxSize().background(TelegramColors.Bg),
                )
            }
            // The drawer and then the viewer are drawn last, so they sit on top; the viewer can be
            // opened from the drawer.
            if (membersOpen.value) TgMembersDrawer(controller, state, openInfo, photoViewer) { membersOpen.value = false }
            photoViewer.value?.let { viewer -> TgPhotoViewer(viewer) { photoViewer.value = null } }
        }
    }
}

@Composable
private fun TgChatHeader(
    controller: DiscordController,
    state: DiscordUiState,
    searchOpen: MutableState<Boolean>,
    membersOpen: MutableState<Boolean>,
    onOpenInfo: () -> Unit,
    onStartVoiceCall: () -> Unit,
) {
    // The peer is looked up among friends first, then among members.
    val peer = state.friends.firstOrNull { it.id == state.chatPeerId } ?: state.members.firstOrNull { it.id == state.chatPeerId }
    // An open group follows its joins and renames through the chat list's copy of it.
    val group = state.dms.firstOrNull { it.id == state.chatDmId }?.takeIf { state.chatIsGroup }
    val status = telegramChatStatusLabel(
        presence = peer?.presence ?: "offline",
        online = peer?.online == true,
        connected = state.conn == ru.privelor.app.data.ConnState.Connected,
        lastSeenAt = state.chatPeerId?.let { state.lastSeenByUserId[it] } ?: peer?.lastSeen?.takeIf { it > 0L },
        isGroupChat = state.chatIsGroup,
        memberCount = (group?.members?.takeIf { it.isNotEmpty() } ?: state.members).size,
        typingNick = state.peerTypingNick,
        idleSinceAt = state.chatPeerId?.let { state.idleSinceByUserId[it] },
        typingActivity = state.peerComposerActivity,
    )
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().background(TelegramColors.Surface).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // With the search open, back closes it, as the system's back does.
        if (searchOpen.value) {
            // This back button only closes search and clears the query; it does not leave the
            // chat.
            HeaderIconButton({ searchOpen.value = false; controller.clearChatSearch() }, 44.dp, content = TelegramIcons.backIcon)
        } else {
            HeaderIconButton(remember(controller) { BackToHomeAction(controller) }, 44.dp, content = TelegramIcons.backIcon)
        }
        Column(
            Modifier.weight(1f).clickable { if (state.chatIsGroup) membersOpen.value = true else onOpenInfo() },
        ) {
            Text(group?.name ?: state.chatTitle, color = TelegramColors.Text, fontSize = 18.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // Saved messages are nobody's, so they have no status.
            if (!state.chatOfficial && state.dms.none { it.id == state.chatDmId && it.isSaved }) {
                // While the chat refreshes, "обновление…" replaces the status.
                Text(if (state.chatRefreshing) "обновление…" else status, color = TelegramColors.MutedSoft, fontSize = 13.sp, maxLines = 1)
            }
        }
        // Saved messages and the official chat have nobody to call.
        if (state.chatIsGroup || state.chatPeerId != null) HeaderIconButton(onStartVoiceCall, 44.dp, content = TelegramIcons.phoneIcon)
        HeaderIconButton({ menu = !menu }, 44.dp, content = TelegramIcons.menuIcon)
    }
    // The menu closes before search opens.
    TgMenu(menu, { menu = false }) {
        TgMenuItem("Поиск") {
            menu = false
            searchOpen.value = true
        }
    }
    if (searchOpen.value) {
        // Each keystroke goes to scheduleChatSearch; the field shows the controller's query.
        TextField(
            value = state.chatSearchQuery,
            onValueChange = controller::scheduleChatSearch,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Поиск в чате") },
            singleLine = true,
            colors = tgFieldColors(),
        )
    }
}

/** A chat with someone who is no friend (any more): ask them, or answer the request they sent. */
@Composable
private fun TgFriendBar(state: DiscordUiState, actions: TgChatActions) {
    // Without a peer there is no bar.
    val peerId = state.chatPeerId ?: return
    // No bar in groups, the official chat, a chat with myself, or with a friend.
    if (state.chatIsGroup || state.chatOfficial || sameAuraUserId(peerId, state.me?.id) || state.friends.any { it.id == peerId }) return
    val incoming = state.incoming.any { it.id == peerId }
    // A request counts as sent when it is pending or recorded locally as sent.
    val sent = state.pending.any { it.id == peerId } || peerId in state.addFriendSentIds
    Row(Modifier.fillMaxWidth().background(TelegramColors.Surface).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // An incoming request wins over a sent one; a sent request is withdrawn through
        // onRejectFriend.
        val (label, onClick) = when {
            incoming -> "Принять заявку" to { actions.onAcceptFriend(peerId) }
            sent -> "Отменить заявку" to { actions.onRejectFriend(peerId) }
            else -> "Добавить в друзья" to { actions.onAddFriend(peerId, state.chatTitle) }
        }
        Text(label, Modifier.weight(1f).clickable(onClick = onClick).padding(8.dp), color = TelegramColors.Blue, fontSize = 15.sp)
        // Only an incoming request can also be declined.
        if (incoming) Text("Отклонить", Modifier.clickable { actions.onRejectFriend(peerId) }.padding(8.dp), color = TelegramColors.MutedSoft, fontSize = 15.sp)
    }
}

@Composable
private fun TgChatSearchHits(state: DiscordUiState, modifier: Modifier, onOpen: (AuraMessage) -> Unit) {
    LazyColumn(modifier.fillMaxWidth().background(TelegramColors.Bg)) {
        // "Ничего не найдено" shows only when there are no hits and no search is running, so a
        // running search with no hits shows an empty list.
        if (state.chatSearchHits.isEmpty() && !state.chatSearchSearching) {
            item { Text("Ничего не найдено", Modifier.padding(16.dp), color = TelegramColors.MutedSoft) }
        }
        items(state.chatSearchHits, key = { it.id }) { hit ->
            Column(Modifier.fillMaxWidth().clickable { onOpen(hit) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(hit.nick, color = TelegramColors.Blue, fontSize = 14.sp)
                Text(hit.previewSnippet(), color = TelegramColors.Text, fontSize = 15.sp, maxLines = 2)
            }
        }
    }
}

@Composable
internal fun tgFieldColors() = TextFieldDefaults.colors(
    focusedContainerColor = TelegramColors.Surface,
    unfocusedContainerColor = TelegramColors.Surface,
    focusedTextColor = TelegramColors.Text,
    unfocusedTextColor = TelegramColors.Text,
    focusedIndicatorColor = TelegramColors.Surface,
    unfocusedIndicatorColor = TelegramColors.Surface,
)

/** Reply or edit bar, the field, attach and send. */
@Composable
private fun TgComposer(
    controller: DiscordController,
    actions: TgChatActions,
    state: DiscordUiState,
    editingMessageId: MutableState<String?>,
    editDraft: MutableState<TextFieldValue>,
    editOriginal: MutableState<String>,
    incoming: MutableState<List<Uri>>,
    onAttach: () -> Unit,
    onSent: () -> Unit,
) {
    // Editing takes over the field from the controller's draft until the edit is sent or
    // cancelled.
    val editing = editingMessageId.value != null
    // The emoji panel takes the keyboard's place; its slot closes once the keyboard is back up.
    val context = LocalContext.current
    val emojiPickerOpen = remember { mutableStateOf(false) }
    val emojiSlot = remember { mutableStateOf(false) }
    val view = androidx.compose.ui.platform.LocalView.current
    val imeTracker = remember(view) { ru.privelor.app.ui.chat.AuraImeTracker.of(view) }
    // The tracker is acquired while the composer is shown and released when it leaves.
    DisposableEffect(imeTracker) {
        imeTracker.acquire()
        onDispose { imeTracker.release() }
    }
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    val imeVisible = WindowInsets.isImeVisible
    // Each change of keyboard visibility asks whether the reserved slot can close.
    LaunchedEffect(imeVisible) { closeEmojiSlotWhenIdle(imeVisible, imeTracker, emojiPickerOpen, emojiSlot) }
    // The slot keeps the keyboard's learnt height; the one handed off is held until it has gone.
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    val imeVisibleNow = rememberUpdatedState(imeVisible)
    // 260 dp until the collector learns the real keyboard height.
    val knownKb = remember { mutableStateOf(260.dp) }
    // The keyboard's height when the panel opened, or 0 dp when there is none to keep.
    val kbHandoff = remember { mutableStateOf(0.dp) }
    val seenIme = remember { Ref.BooleanRef() }
    LaunchedEffect(density) { snapshotFlow { ime.getBottom(density) }.collect(TelegramChatKbCollector(density, 420f, knownKb)) }
    LaunchedEffect(density) {
        // Visibility and height are paired, and collectLatest cancels a handoff step when a newer
        // pair arrives.
        snapshotFlow { imeVisibleNow.value to with(density) { ime.getBottom(density).toDp() } }
            .collectLatest { keyboardHandoff(it, seenIme, kbHandoff, emojiPickerOpen, emojiSlot) }
    }
    // Closed toward the keyboard, the panel keeps its place, emptied, until the keyboard is up.
    val emojiClosing = remember { mutableStateOf(false) }
    // Reports each change of keyboard visibility to the collector, which ends the emptied panel's
    // closing state.
    LaunchedEffect(Unit) { snapshotFlow { imeVisibleNow.value }.collect(TelegramChatEmojiClosingCollector(emojiClosing)) }
    LaunchedEffect(Unit) { loadEmojiCatalog(context.applicationContext) }
    val keyboard = LocalSoftwareKeyboardController.current
    Column(Modifier.fillMaxWidth().background(TelegramColors.Surface)) {
        // The bar shows during an edit or a reply; an edit wins when both are set.
        val reply = state.replyTo
        if (editing || reply != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (editing) "Редактирование" else "В ответ ${reply?.nick.orEmpty()}",
                        color = TelegramColors.Blue,
                        fontSize = 13.sp,
                    )
                    Text(
                        if (editing) editOriginal.value else reply?.previewSnippet().orEmpty(),
                        color = TelegramColors.MutedSoft,
                        fontSize = 13.sp,
                        maxLines = 1,
                    )
                }
                // The close button cancels the edit or clears the reply, whichever the bar shows.
                HeaderIconButton(
                    if (editing) CancelEditAction(editingMessageId, editDraft, editOriginal) else actions.onClearReply,
                    36.dp,
                    content = if (editing) TelegramIcons.editCloseIcon else TelegramIcons.replyCloseIcon,
                )
            }
        }
        // Outside an edit the value is rebuilt from the controller's draft on each composition,
        // with the cursor at its end.
        val fieldValue = if (editing) editDraft.value else TextFieldValue(state.draft, TextRange(state.draft.length))
        // In a group "@" and the start of a name offer its members.
        val mention = if (state.chatIsGroup) mentionQueryAt(fieldValue.text, fieldValue.selection.start) else null
        // Candidates are recomputed when the query, the members or the friends change; outside a
        // mention the list is empty.
        val candidates = remember(mention, state.members, state.friends) {
            if (mention == null) {
                emptyList()
            } else {
                val groupDm = state.dms.firstOrNull { it.id == state.chatDmId }
                val members = chatMentionMembers(
                    state.me?.id, true, groupDm, null, "", null, state.friends, emptyMap(), emptyMap(), state.members,
                )
                filterMentionCandidates(members, mention.query)
            }
        }
        // The pick edits the edit draft during an edit and the controller's draft otherwise.
        MentionPickerPanel(candidates, MentionPickerStyle.Telegram, onPick = { c ->
            val next = insertMention(fieldValue, c.nick)
            if (editing) editDraft.value = next else actions.onDraft(next.text)
        })
        StagedAttachStrip(incoming.value, TelegramColors.Surface)
        Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            HeaderIconButton(onAttach, 40.dp, content = TelegramIcons.attachIcon)
            HeaderIconButton(
                {
                    // Closing shows the keyboard and keeps the panel's space, emptied, until the
                    // keyboard is up.
                    if (emojiPickerOpen.value) {
                        emojiPickerOpen.value = false
                        emojiClosing.value = true
                        keyboard?.show()
                    } else {
                        keyboard?.hide()
                        // The keyboard's height is taken before it goes. Example: a keyboard 300
                        // dp tall keeps a 300 dp slot, so the composer does not jump.
                        kbHandoff.value = with(density) { ime.getBottom(density).toDp() }
                        emojiSlot.value = true
                        emojiClosing.value = false
                        emojiPickerOpen.value = true
                    }
                },
                40.dp,
            ) { Text("☺", Modifier.semantics { contentDescription = "Эмодзи" }, color = TelegramColors.MutedSoft, fontSize = 22.sp) }
            TextField(
                value = fieldValue,
                onValueChange = { v -> if (editing) editDraft.value = v else actions.onDraft(v.text) },
                // Named for readers of the screen also while it holds text.
                modifier = Modifier.weight(1f).semantics { contentDescription = "Сообщение" }
                    .onFocusChanged { if (it.isFocused) emojiPickerOpen.value = false },
                placeholder = { Text("Сообщение") },
                colors = tgFieldColors(),
            )
            // Shared files go without text too, with the draft as their caption.
            val canSend = fieldValue.text.isNotBlank() || (!editing && incoming.value.isNotEmpty())
            if (canSend) {
                HeaderIconButton(
                    {
                        val id = editingMessageId.value
                        // An edit is sent and ended first; then shared files; then a plain
                        // message.
                        if (id != null) {
                            actions.onEditMessage(id, editDraft.value.text)
                            cancelEdit(editingMessageId, editDraft, editOriginal)
                        } else if (incoming.value.isNotEmpty()) {
                            actions.onSendCaptioned(incoming.value, state.draft)
                            incoming.value = emptyList()
                        } else {
                            actions.onSend()
                        }
                        // Every send path ends in onSent.
                        onSent()
                    },
                    44.dp,
                ) { TgSendIcon(TelegramColors.Blue) }
            } else {
                // With nothing to send the button records instead.
                TgRecordButton(controller, actions, state)
            }
        }
        // The panel stays composed while closing, with revealed false.
        if (emojiPickerOpen.value || emojiClosing.value) {
            EmojiPickerPanel(
                visible = true,
                revealed = !emojiClosing.value,
                onPick = { item ->
                    if (editing) {
                        // The emoji goes at the end of the edit, and the cursor follows it,
                        // wherever the cursor was.
                        val v = editDraft.value
                        editDraft.value = TextFieldValue(v.text + item.emoji, TextRange(v.text.length + item.emoji.length))
                    } else {
                        actions.onDraft(state.draft + item.emoji)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                variant = EmojiPickerVariant.Telegram,
                // Docked in the keyboard's place, with the GIF tab beside the emoji.
                docked = true,
                fixedDockHeight = 300.dp,
                onPickGif = { gif ->
                    emojiPickerOpen.value = false
                    actions.onSendGif(gif.sendUrl, state.draft)
                    actions.onDraft("")
                },
            )
        } else if (emojiSlot.value) {
            // The slot keeps the handed-off height when there is one, and the learnt height
            // otherwise.
            Box(Modifier.fillMaxWidth().height(if (kbHandoff.value > 0.dp) kbHandoff.value else knownKb.value))
        }
    }
}

/** Where a message goes when forwarded: every other chat. */
@Composable
private fun TgForwardSheet(state: DiscordUiState, onPick: (String) -> Unit) {
    Column(Modifier.fillMaxSize().background(TelegramColors.Bg)) {
        Text("Переслать в…", Modifier.padding(16.dp), color = TelegramColors.Text, fontSize = 18.sp, fontWeight = FontWeight.Medium)
        // A pick passes the chosen chat's channel id.
        TgForwardList(state, { dm, _ -> onPick(dm.channelId!!) })
    }
}

/**
 * The group's drawer: its members (online first as the server sent them, with owner and "вы" marks),
 * the chat's shared media and audio, and its pinned messages; an audio row or a pin jumps to its message.
 */
@Composable
private fun TgMembersDrawer(
    controller: DiscordController,
    state: DiscordUiState,
    onOpenInfo: () -> Unit,
    photoViewer: MutableState<ChatPhotoViewerState?>,
    onClose: () -> Unit,
) {
    val dm = state.dms.firstOrNull { it.id == state.chatDmId }
    // The group's own members when it has any, else the chat's members.
    val members = dm?.members?.takeIf { it.isNotEmpty() } ?: state.members
    // Presence comes from friends only, so other members have no entry.
    val presence = remember(state.friends) { state.friends.associate { it.id to (it.presence to it.online) } }
    val tab = remember { mutableStateOf(TgGroupDrawerTab.Members) }
    val roomId = state.room?.id
    // The shared media of the room is requested each time the room changes.
    LaunchedEffect(roomId) { roomId?.let(controller::requestSharedMedia) }
    // Loaded messages join the server's shared media; distinctBy keeps the first copy per id, so
    // the server's copy wins. The result is newest first.
    val shared = remember(state.sharedMedia, state.messages) {
        (state.sharedMedia + state.messages).distinctBy { it.id }.sortedByDescending { it.createdAt }
    }
    // A jump closes the drawer first.
    val jump: (String) -> Unit = { id -> onClose(); JumpToChatMessageReference(controller)(id) }
    Column(Modifier.fillMaxSize().background(TgDrawerPanel)) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            HeaderIconButton(onClose, 40.dp, content = TgGroupMembersBackIcon)
            Text("Участники · ${members.size}", Modifier.weight(1f), color = TelegramColors.Text, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            HeaderIconButton(onOpenInfo, 40.dp, content = TgGroupMembersGearIcon)
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            TgGroupDrawerTab.entries.forEach { t ->
                Text(
                    t.label,
                    Modifier.clickable { tab.value = t }.padding(horizontal = 6.dp, vertical = 8.dp),
                    color = if (t == tab.value) TelegramColors.Blue else TelegramColors.Text,
                    fontSize = 14.sp,
                )
            }
        }
        Box(Modifier.fillMaxWidth().padding(vertical = 0.5.dp).background(TgDrawerHairline))
        // Members falls through to the list below; every other tab returns from the Column, so the
        // members list is not drawn.
        when (tab.value) {
            TgGroupDrawerTab.Members -> Unit
            TgGroupDrawerTab.Media -> {
                val media = shared.mapNotNull { m ->
                    val a = m.attachment?.takeIf { it.kind == AttachmentKind.Image || it.kind == AttachmentKind.Video }
                    // A message's media URL wins over its attachment URL; an item with neither is
                    // left out.
                    a?.let { (mediaUrlForMessage(m) ?: absoluteMediaUrl(it.url))?.let { url -> url to (it.kind == AttachmentKind.Video) } }
                }
                TgInfoMediaGrid(media) { urls, index, videos -> photoViewer.value = ChatPhotoViewerState(urls, index, state.chatTitle, videoFlags = videos) }
                return@Column
            }
            TgGroupDrawerTab.Audio -> {
                // Audio and voice rows; a voice note shows a size of 0 and a fixed title.
                val rows = shared.filter { it.attachment?.kind == AttachmentKind.Audio || it.attachment?.kind == AttachmentKind.Voice }.map { m ->
                    val a = m.attachment!!
                    val voice = a.kind == AttachmentKind.Voice
                    TgSharedRow(
                        m.id,
                        if (voice) TgSharedKind.Voice else TgSharedKind.Music,
                        if (voice) "Голосовое сообщение" else a.name.ifBlank { "Аудио" },
                        sharedMeta(if (voice) 0L else a.size, a.duration, m.createdAt),
                    )
                }
                TgSharedRows("Нет аудио", rows, jump)
                return@Column
            }
            TgGroupDrawerTab.Pins -> {
                // Reversed, so the pin shown in the pinned bar, the last one, comes first.
                val pins = state.roomPins.asReversed()
                if (pins.isEmpty()) TgInfoEmpty("Нет закреплённых сообщений")
                LazyColumn(Modifier.padding(horizontal = 14.dp)) {
                    items(
                        pins.size,
                        key = TgDrawerPinsKeyLookup({ (it as AuraMessage).id }, pins),
                        contentType = TgDrawerPinsContentTypeLookup(TgDrawerPinsNoContentType, pins),
                    ) { i ->
                        Column(Modifier.fillMaxWidth().clickable { jump(pins[i].id) }.padding(vertical = 8.dp)) {
                            Text(pins[i].nick, color = TelegramColors.Blue, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            Text(pins[i].previewSnippet(), color = TelegramColors.Text, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                return@Column
            }
        }
        LazyColumn(Modifier.padding(horizontal = 14.dp)) {
            items(
                members.size,
                key = TgDrawerMembersKeyLookup({ (it as AuraUser).id }, members),
                contentType = TgDrawerMembersContentTypeLookup(TgDrawerMembersNoContentType, members),
            ) { i ->
                TgDrawerMembersItemContent(
                    index = i,
                    items = members,
                    presenceByUserId = presence,
                    ownerId = dm?.ownerId,
                    onOpenMember = { u ->
                        state.dms.firstOrNull { d -> !d.isGroupChat && d.members.any { it.id == u.id } && !sameAuraUserId(u.id, state.me?.id) }
                            ?.let { onClose(); controller.openDm(it) }
                    },
                    meId = state.me?.id,
                    lastSeenByUserId = state.lastSeenByUserId,
                    idleSinceByUserId = state.idleSinceByUserId,
                )
            }
        }
    }
}

/** A photo or video opened from a bubble, in the chat's shared viewer (zoom, play, save). */
@Composable
internal fun TgPhotoViewer(viewer: ChatPhotoViewerState, onClose: () -> Unit) {
    ru.privelor.app.ui.discord.ChatPhotoViewer(viewer, onClose)
}

/** Quick reactions under the menu; the recent emoji come first. */
internal val TgQuickReactions = listOf("👍", "❤️", "😂", "😮", "😢", "🔥", "👎", "🎉")

@Composable
private fun TgMessageActionsMenu(
    msg: AuraMessage,
    mine: Boolean,
    meId: String?,
    prefs: AuraPrefs,
    onDismiss: () -> Unit,
    onReact: (String) -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onPin: () -> Unit,
    onForward: () -> Unit,
    onReaders: () -> Unit,
    onDelete: () -> Unit,
    onCall: () -> Unit,
) {
    val clipboard = androidx.compose.ui.platform.LocalClipboardManager.current
    val mineReactions = remember(msg.reactions, meId) {
        // The emoji among whose users my id appears.
        msg.reactions.filterValues { users -> users.any { sameAuraUserId(it, meId) } }.keys
    }
    // Read once when the menu opens.
    val recent = remember { ru.privelor.app.data.EmojiRecentStore.load(prefs).map { it.emoji } }
    // Example: recent 🔥 and 🤔 give 🔥 🤔 👍 ❤️ 😂 😮 😢 👎; the later 🔥 is dropped as a duplicate and 🎉
    // falls past the limit of eight.
    val reactions = (recent + TgQuickReactions).distinct().take(8)
    val appear = remember { androidx.compose.animation.core.Animatable(0.85f) }
    // The menu grows from 85% to its full size.
    LaunchedEffect(Unit) { animateAppear(appear) }
    // A tap on the dim scrim dismisses the menu.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onDismiss), contentAlignment = Alignment.BottomCenter) {
        // A tap between the menu's items is swallowed, so it does not close the menu.
        val noClick = remember { mutableStateOf<(() -> Unit)?>(null) }
        Column(Modifier.padding(12.dp).graphicsLayer { scaleX = appear.value; scaleY = appear.value }
            .pointerInput(Unit) { awaitEachGesture { detectTapAndClick(noClick) } }.width(260.dp).clip(RoundedCornerShape(14.dp)).background(TelegramColors.Pill)) {
            // A picked reaction closes the menu.
            val pick = TgReactionPicker(prefs) { emoji ->
                onReact(emoji)
                onDismiss()
            }
            // One column per reaction, and at least one, since a fixed grid needs a positive
            // count.
            LazyVerticalGrid(GridCells.Fixed(reactions.size.coerceAtLeast(1)), Modifier.fillMaxWidth().padding(4.dp), userScrollEnabled = false) {
                items(
                    reactions.size,
                    key = TgReactionsItemKey({ it as String }, reactions),
                    span = TgReactionsItemSpan({ _, _ -> GridItemSpan(1) }, reactions),
                    contentType = TgReactionsItemContentType({ null }, reactions),
                ) { i -> TgReactionCell(reactions[i], mineReactions, pick) }
            }
            val menu = TgMessageActionsIcons
            // A call's line is answered, called back or deleted, not copied, pinned or forwarded.
            if (msg.isCallSystem) {
                TgMenuItem(menu.callReplyIcon, "Ответить") { onReply(); onDismiss() }
                TgMenuItem(menu.callIcon, "Позвонить") { onCall(); onDismiss() }
                if (mine) TgMenuItem(menu.callDeleteIcon, "Удалить", TelegramColors.Danger) { onDelete(); onDismiss() }
                return@Column
            }
            TgMenuItem(menu.replyIcon, "Ответить") { onReply(); onDismiss() }
            // Copy needs text; edit needs my own text that is not a system line; readers and
            // delete are only offered on my messages.
            if (msg.text.isNotBlank()) {
                TgMenuItem(menu.copyIcon, "Копировать") {
                    clipboard.setText(androidx.compose.ui.text.AnnotatedString(msg.text))
                    onDismiss()
                }
            }
            if (mine && !msg.isSystem && msg.text.isNotBlank()) TgMenuItem(menu.editIcon, "Изменить") { onEdit(); onDismiss() }
            TgMenuItem(menu.pinIcon, if (msg.pinned) "Открепить" else "Закрепить") { onPin(); onDismiss() }
            TgMenuItem(menu.forwardIcon, "Переслать") { onForward(); onDismiss() }
            if (mine) TgMenuItem(menu.readersIcon, "Прочитали") { onReaders(); onDismiss() }
            if (mine) TgMenuItem(menu.deleteIcon, "Удалить", TelegramColors.Danger) { onDelete(); onDismiss() }
        }
    }
}

/** The home's menu row, with one of the actions menu's icons drawn in [tint]. */
@Composable
private fun TgMenuItem(
    icon: Function3<Color, androidx.compose.runtime.Composer, Int, Unit>,
    label: String,
    tint: Color = TelegramColors.Text,
    onClick: () -> Unit,
) = TgMenuItem(label, tint, { icon(tint, androidx.compose.runtime.currentComposer, 0) }, onClick)

/**
 * The microphone: holding it records a voice note (or a round video note once a tap switched the
 * mode); sliding left throws the note away, sliding up or letting go keeps it recording. While it
 * records, the bar shows the time, "Отмена" and send.
 */
@Composable
private fun TgRecordButton(controller: DiscordController, actions: TgChatActions, state: DiscordUiState) {
    val context = LocalContext.current
    val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val roomId = state.room?.id.orEmpty()
    // Holds the mode, phase, recorded kind and tip for the gesture and the bar.
    val recordUi = remember { TgRecordState(TgRecordMode.Voice) }
    // Both recorders are built once on the application context; the cleanup effect releases them.
    val voiceRecorder = remember { ru.privelor.app.data.VoiceNoteRecorder(context.applicationContext) }
    val videoNoteRecorder = remember { ru.privelor.app.ui.chat.VideoNoteRecorder(context.applicationContext) }
    val voiceRecording = remember { mutableStateOf(false) }
    val voicePaused = remember { mutableStateOf(false) }
    val voiceTimerLabel = remember { mutableStateOf("0:00") }
    val voiceLevels = remember { mutableStateOf<List<Float>>(emptyList()) }
    val videoNoteActive = remember { mutableStateOf(false) }
    val composerActivity = remember(roomId) { SetComposerActivityReference(controller) }
    // The first argument is ignored; activity always goes to this room, and only when a room is
    // open.
    val onComposerActivity: (String?, Boolean) -> Unit = { _, active -> if (roomId.isNotBlank()) composerActivity(roomId, active) }
    val cancel = CancelRecordingAction(
        recordUi, context, voiceRecorder, voiceRecording, onComposerActivity, voicePaused, voiceTimerLabel, voiceLevels, videoNoteRecorder, videoNoteActive,
    )
    DisposableEffect(voiceRecorder, videoNoteRecorder) { VoiceAndVideoNoteCleanup(voiceRecorder, videoNoteRecorder) }
    // Leaving the app throws away a note being recorded, as leaving the chat does.
    DisposableEffect(owner) {
        // ON_PAUSE throws away a note being recorded.
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_PAUSE && recordUi.recording) cancel()
        }
        owner.lifecycle.addObserver(observer)
        RemoveLifecycleObserver(owner, observer)
    }
    val preview = remember { mutableStateOf<androidx.camera.view.PreviewView?>(null) }
    // Voice fails when its recorder does not start. A video note opens the camera into a new
    // preview view. The kind is fixed at start, so switching mode while recording does not change
    // what is finished.
    fun start(phase: TgRecordPhase): Boolean {
        if (recordUi.mode == TgRecordMode.Voice) {
            if (!voiceRecorder.start()) return false
            voiceRecording.value = true
        } else {
            val view = androidx.camera.view.PreviewView(context).also { preview.value = it }
            videoNoteRecorder.open(owner, view.surfaceProvider)
            videoNoteActive.value = true
        }
        recordUi.kind = recordUi.mode
        recordUi.phase = phase
        onComposerActivity(roomId, true)
        return true
    }
    // After all permissions are granted, recording starts in the locked phase, the same one a
    // slide up gives.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) start(TgRecordPhase.Locked)
    }
    // A hold starts recording once the permissions are there; otherwise it asks for them.
    fun hold(): Boolean {
        val needed = if (recordUi.mode == TgRecordMode.Voice) {
            arrayOf(android.Manifest.permission.RECORD_AUDIO)
        } else {
            arrayOf(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)
        }
        val missing = needed.filter {
            androidx.core.content.ContextCompat.checkSelfPermission(context, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        // When all permissions are present recording starts at once; otherwise they are requested
        // and the hold reports false.
        if (missing.isEmpty()) return start(TgRecordPhase.Holding)
        askMic.launch(missing.toTypedArray())
        return false
    }
    // The loop ticks every 100 ms while recording and stops when recording ends. Levels come from
    // the voice recorder even for a video note.
    LaunchedEffect(recordUi.recording) {
        while (recordUi.recording) {
            val ms = if (recordUi.kind == TgRecordMode.Voice) voiceRecorder.elapsedMs() else videoNoteRecorder.elapsedMs
            voiceTimerLabel.value = ru.privelor.app.data.VoiceNoteRecorder.formatTimer(ms)
            voiceLevels.value = voiceRecorder.snapshotLevels()
            delay(100)
        }
    }
    // The press is followed from this row, which stays while the bar replaces the button.
    val hit = remember { TgRecordHitTarget() }
    Row(
        Modifier.onGloballyPositioned { hit.root = it }.pointerInput(roomId) {
            awaitPointerEventScope {
                awaitTgRecordGesture(
                    enabled = { !recordUi.recording },
                    centerInRoot = hit::center,
                    hitRadiusPx = 28.dp.toPx(),
                    touchSlopPx = viewConfiguration.touchSlop,
                    cancelThresholdPx = 120.dp.toPx(),
                    lockThresholdPx = 90.dp.toPx(),
                    recordState = recordUi,
                    onHold = ::hold,
                    onTap = {
                        recordUi.mode = if (recordUi.mode == TgRecordMode.Voice) TgRecordMode.Video else TgRecordMode.Voice
                        recordUi.tip = if (recordUi.mode == TgRecordMode.Voice) "Удерживайте, чтобы записать голосовое" else "Удерживайте, чтобы записать видеосообщение"
                        recordUi.tipNonce++
                        tgHapticTick(context)
                    },
                    onCancel = cancel,
                    onLock = { recordUi.phase = TgRecordPhase.Locked },
                    onPressedChange = {},
                )
            }
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While recording, the bar replaces the button.
        if (recordUi.recording) {
            if (recordUi.kind == TgRecordMode.Video) {
                preview.value?.let { view ->
                    Box(Modifier.padding(4.dp).clip(RoundedCornerShape(40.dp)).pointerInput(Unit, TgVideoNoteGesture)) {
                        androidx.compose.ui.viewinterop.AndroidView({ view }, Modifier.width(80.dp).padding(bottom = 80.dp))
                    }
                }
                Box(Modifier.clickable { videoNoteRecorder.switchCamera() }.padding(6.dp)) {
                    TgRecordingIcons.cameraFlipIcon()
                }
                // The front lens has no torch.
                if (!videoNoteRecorder.frontCamera) {
                    Text(
                        "Вспышка",
                        Modifier.clickable { videoNoteRecorder.toggleTorch() }.padding(6.dp),
                        color = if (videoNoteRecorder.torchOn) TelegramColors.Blue else TelegramColors.MutedSoft,
                        fontSize = 14.sp,
                    )
                }
            } else {
                Text(
                    if (voicePaused.value) "Продолжить" else "Пауза",
                    Modifier.clickable {
                        if (voiceRecorder.isPaused) voiceRecorder.resume() else voiceRecorder.pause()
                        // The label follows the recorder's own paused flag.
                        voicePaused.value = voiceRecorder.isPaused
                    }.padding(6.dp),
                    color = TelegramColors.Blue,
                    fontSize = 14.sp,
                )
            }
            Text(voiceTimerLabel.value, Modifier.padding(horizontal = 6.dp), color = TelegramColors.Danger, fontSize = 14.sp)
            Text("Отмена", Modifier.clickable(onClick = cancel).padding(8.dp), color = TelegramColors.Blue, fontSize = 15.sp)
            HeaderIconButton(
                {
                    if (recordUi.kind == TgRecordMode.Voice) {
                        // A voice note is sent when finish returns one; a video note arrives later
                        // through its callback. Either way the bar resets at once.
                        voiceRecorder.finish()?.let(actions.onSendVoiceNote)
                    } else {
                        videoNoteRecorder.finish { result -> result?.let { actions.onSendVideoNote(it.file, it.durationMs) } }
                    }
                    voiceRecording.value = false
                    videoNoteActive.value = false
                    recordUi.phase = TgRecordPhase.Idle
                    onComposerActivity(roomId, false)
                },
                44.dp,
            ) { TgSendIcon(TelegramColors.Blue) }
        } else {
            // A tap's tip stays a moment; another tap starts its time again.
            LaunchedEffect(recordUi.tipNonce) {
                // The tip clears after 2.5 seconds; a new nonce restarts the wait.
                delay(2_500)
                recordUi.tip = null
            }
            recordUi.tip?.let { Text(it, Modifier.widthIn(max = 160.dp).padding(end = 4.dp), color = TelegramColors.MutedSoft, fontSize = 12.sp) }
            Box(
                Modifier.onGloballyPositioned { hit.button = it }.padding(5.dp).clip(RoundedCornerShape(20.dp)).background(TelegramColors.Blue),
            ) {
                // 1 shows the video icon and 0 the voice icon.
                androidx.compose.animation.AnimatedContent(if (recordUi.mode == TgRecordMode.Video) 1 else 0, label = "tgRecordIcon") { target ->
                    TgRecordingIcons.recordButtonIcon(this, target)
                }
            }
        }
    }
}
