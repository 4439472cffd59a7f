/*
 * Shows one open chat in the Discord-like look: a header with a search toggle, a bottom-up feed of
 * message, day and unread rows, a read mark, the composer and the attach, message-action and
 * photo-viewer overlays. DiscordChatPane keeps the pane's UI state in remembered MutableStates and
 * shares them with DiscordChatItemContent, DiscordComposer and the sheets, while user actions go
 * to DiscordController. Its effects close layers on back, block the chat swipe, page in older
 * history, save the reading place, keep the feed at the bottom, serve jumps to a message and open
 * the action sheet only after the keyboard has closed. The composer writes the draft to the
 * controller only while no message is being edited, so the two texts stay apart during an edit.
 */
package ru.privelor.app.ui.discord

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlin.jvm.internal.Ref
import ru.privelor.app.ui.chat.TailAnchor
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.AuraMessage
import androidx.compose.runtime.MutableState
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.DiscordUiState
import ru.privelor.app.data.VoiceNoteRecorder
import ru.privelor.app.ui.chat.MentionPickerPanel
import ru.privelor.app.ui.chat.MentionPickerStyle
import ru.privelor.app.ui.chat.chatMentionMembers
import ru.privelor.app.ui.chat.filterMentionCandidates
import ru.privelor.app.ui.chat.insertMention
import ru.privelor.app.ui.chat.markdownShortcut
import ru.privelor.app.ui.chat.mentionQueryAt
import ru.privelor.app.ui.chat.rememberKeyboardLiftState

/** Feed rows newest first (the list is laid out from the bottom): messages, day lines, the unread line. */
internal fun discordFeedRows(reversed: List<AuraMessage>, unreadDividerMessageId: String?): List<DiscordFeedRow> = buildList {
    // Each message is followed by its unread line and then its day line, so with the reversed
    // layout both appear above it on screen; for example [m3 day B, m2 day B, m1 day A] with
    // divider m2 gives m3, m2, Unread, Day B, m1, Day A.
    reversed.forEachIndexed { i, m ->
        add(DiscordFeedRow.Msg(m, i))
        if (m.id == unreadDividerMessageId) add(DiscordFeedRow.Unread)
        // The oldest loaded message has no older neighbour, so getOrNull gives null and it always
        // gets a day line.
        val older = reversed.getOrNull(i + 1)
        // A day line closes a run of messages that share one discordDayKey, so the key of each run
        // appears once while the list stays in order.
        if (older == null || discordDayKey(older.createdAt) != discordDayKey(m.createdAt)) {
            add(DiscordFeedRow.Day(discordDayKey(m.createdAt), m.createdAt))
        }
    }
}

/** The open chat of the Discord-like look: header with search, the feed, the composer and its panels. */
@Composable
internal fun DiscordChatPane(
    controller: DiscordController,
    state: DiscordUiState,
    onForward: (AuraMessage) -> Unit,
    onOpenProfile: (String, String, String) -> Unit,
    groupInfoOpen: MutableState<Boolean>,
    onBlockChatSwipe: (Boolean) -> Unit,
) {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Both ids fall back to an empty string when no user or room is loaded; the controller calls
    // that need a room check roomId for blankness first.
    val meId = state.me?.id.orEmpty()
    val roomId = state.room?.id.orEmpty()
    val keyboardBottom = rememberKeyboardLiftState()

    val photoViewer = remember { mutableStateOf<DiscordPhotoViewer?>(null) }
    val actionMessage = remember { mutableStateOf<AuraMessage?>(null) }
    val pendingActionMessage = remember { mutableStateOf<AuraMessage?>(null) }
    val editingMessageId = remember { mutableStateOf<String?>(null) }
    val editDraft = remember { mutableStateOf<TextFieldValue?>(null) }
    val editOriginal = remember { mutableStateOf<String?>(null) }
    val highlightId = remember { mutableStateOf<String?>(null) }
    val hidingUnread = remember { mutableStateOf(false) }
    val searchOpen = remember { mutableStateOf(false) }
    val emojiOpen = remember { mutableStateOf(false) }
    val attachOpen = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<VoiceNoteRecorder?>(null) }
    // Keyed on roomId, so switching rooms starts the field from that room's draft with the caret
    // at the end.
    val composer = remember(roomId) { mutableStateOf(TextFieldValue(state.draft, TextRange(state.draft.length))) }
    // The controller's draft wins when it changes from outside the field (sent, cleared, a caption).
    LaunchedEffect(state.draft) {
        // Skipped while editing, so a draft change from the controller does not overwrite the text
        // of the message being edited.
        if (composer.value.text != state.draft && editingMessageId.value == null) {
            composer.value = TextFieldValue(state.draft, TextRange(state.draft.length))
        }
    }

    // Back closes the topmost layer first, in this order: photo viewer, attach sheet, emoji panel,
    // search; only when none is open does it leave the chat.
    BackHandler {
        when {
            photoViewer.value != null -> photoViewer.value = null
            attachOpen.value -> attachOpen.value = false
            emojiOpen.value -> emojiOpen.value = false
            searchOpen.value -> {
                searchOpen.value = false
                // Closing search also calls ClearChatSearch on the controller, the same as the
                // header toggle does.
                ClearChatSearch(controller)()
            }
            else -> controller.backToHome()
        }
    }

    // The swipe back to the home waits while a sheet, a panel, the viewer or a recording is open.
    val blockSwipe = photoViewer.value != null || attachOpen.value || emojiOpen.value || actionMessage.value != null || recorder.value != null
    // Runs again each time the combined flag flips, so the parent hears every change; the returned
    // disposable is built from the same callback.
    DisposableEffect(blockSwipe) {
        onBlockChatSwipe(blockSwipe)
        BlockChatSwipeDisposable(onBlockChatSwipe)
    }

    // A chain of remembers: albums from messages, then the visible reversed list, then the rows,
    // each rebuilt only when its own inputs change.
    val albums = remember(state.messages) { state.messages.buildImageAlbums() }
    val reversed = remember(state.messages, albums) { albums.visibleReversed(state.messages) }
    val rows = remember(reversed, state.unreadDividerMessageId) { discordFeedRows(reversed, state.unreadDividerMessageId) }
    val messagesById = remember(state.messages) { state.messages.associateBy { it.id } }
    // Members come first and friends after, and toMap keeps the last pair for a repeated id, so a
    // friend's avatar wins over the member entry; users without a resolved avatar are left out.
    val avatars = remember(state.friends, state.members) {
        (state.members + state.friends).mapNotNull { u -> u.resolvedAvatar()?.let { u.id to it } }.toMap()
    }
    val listState = rememberLazyListState()

    // Older pages load as the top of the feed comes near.
    LaunchedEffect(listState, state.historyHasMore, state.historyLoading) {
        // With reverseLayout the last visible item is the topmost, oldest row; -1 means nothing is
        // laid out yet. The effect restarts when hasMore or loading change, so the collector
        // always holds current flags.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .collect(HistoryLoadCollector(state.historyHasMore, state.historyLoading, listState) { controller.loadOlderHistory() })
    }
    // Where the reader is in the feed is kept, so the chat opens there again.
    val restoredPlace = remember(roomId) { mutableStateOf(true) }
    LaunchedEffect(listState, rows) {
        snapshotFlow {
            // Packed into one list so that snapshotFlow emits when any part changes; the third
            // entry is 1 while the newest row is the first visible one and the last is always 0.
            listOf(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, if (listState.firstVisibleItemIndex == 0) 1 else 0, 0)
        }.collect { ChatPlaceSaver(state.keepChatPlace, rows, controller::saveChatPlace, restoredPlace)(it) }
    }
    // The feed follows new messages while the reader rests at the bottom (or wrote the message).
    val tailAnchor = remember(roomId) { TailAnchor() }
    // These flags are keyed on roomId, so each chat starts out stuck to the bottom with no drag
    // recorded.
    val fingerDown = remember(roomId) { mutableStateOf(false) }
    val userDragged = remember(roomId) { mutableStateOf(false) }
    val userMovedAway = remember(roomId) { mutableStateOf(false) }
    val stickToBottom = remember(roomId) { mutableStateOf(true) }
    // A plain IntRef, outside the snapshot system, so writing it from the layout collector causes
    // no recomposition; -1 stands for nothing laid out yet.
    val laidOut = remember(roomId) { Ref.IntRef().apply { element = -1 } }
    LaunchedEffect(listState) {
        // Drag interactions of the list update the finger, drag and stick-to-bottom flags that the
        // layout collector and the new-message effect read.
        listState.interactionSource.interactions.collect(DragInteractionCollector(tailAnchor, fingerDown, userDragged, userMovedAway, stickToBottom))
    }
    // Lets the long-running snapshotFlow below read the newest rows without restarting its effect
    // on every change of the list.
    val currentRows = rememberUpdatedState(rows)
    LaunchedEffect(listState, state.unreadDividerMessageId) {
        // The extra states are created here rather than remembered, so they start over each time
        // the effect restarts on a new list state or divider id.
        val onLayout = ScrollToBottomOnLayout(
            laidOut, tailAnchor, listState, state.unreadDividerMessageId, stickToBottom, fingerDown,
            mutableStateOf(true), userDragged, mutableStateOf(false), mutableIntStateOf(0), mutableStateOf(true),
        )
        snapshotFlow {
            // The offset is in pixels: the reader counts as at the bottom while the newest row is
            // first and scrolled by no more than 48 of them.
            val atBottom = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset <= 48
            // The entries are: 1 when there are no rows, 1 when at the bottom, a constant 0, and
            // the total item count, so growth of the list also emits.
            listOf(if (currentRows.value.isEmpty()) 1 else 0, if (atBottom) 1 else 0, 0, listState.layoutInfo.totalItemsCount)
        }.collect { onLayout(it) }
    }
    // Keyed on the newest message id, so it runs when a message arrives at the bottom but not when
    // older pages are added at the top.
    LaunchedEffect(reversed.firstOrNull()?.id) {
        val mine = reversed.firstOrNull()?.userId == meId
        // Follows when the reader is within the first two rows, or when TailAnchor decides from
        // whether the message is the user's own and whether a finger is down.
        if (listState.firstVisibleItemIndex <= 1 || tailAnchor.followIncoming(mine, fingerDown.value)) listState.scrollToItem(0)
    }
    // A jump (search result, reply quote) scrolls to the message once it is loaded and marks it;
    // each page that arrives meanwhile starts the look again.
    LaunchedEffect(state.chatJumpNonce, state.chatJumpMessageId, rows) {
        val raw = state.chatJumpMessageId ?: return@LaunchedEffect
        // Only the id returned by FindVisibleMessageIndex is used; the row lookup below is by that
        // id, not by the raw one.
        val (id, _) = FindVisibleMessageIndex(state.messages, raw)(this)
        val index = rows.indexOfFirst { it is DiscordFeedRow.Msg && it.message.id == id }
        // When the message is not among the rows yet, the jump is left unconsumed; because rows is
        // a key, the next loaded page runs this lookup again.
        if (index < 0) return@LaunchedEffect
        listState.scrollToItem(index)
        highlightId.value = id
        // Consumed only after scrolling and marking, so a jump that has not been served stays
        // pending.
        ConsumeChatJump(controller)()
    }

    // Rebuilt on each recomposition with the current rows and states; the LazyColumn below calls
    // it once per row index.
    val itemContent = DiscordChatItemContent(
        items = rows,
        reversed = reversed,
        albumIndex = albums,
        meId = meId,
        avatarsByUserId = avatars,
        selfNick = state.me?.nick.orEmpty(),
        onOpenProfile = { m, _, _ -> OpenProfileCallback(onOpenProfile, m, avatars)() },
        keyboardBottomState = keyboardBottom,
        focusManager = focusManager,
        keyboard = keyboard,
        onStartReply = StartReply(controller),
        onToggleReaction = { emoji, id -> controller.toggleReaction(id, emoji) },
        onJumpToMessage = { id -> id?.let(JumpToMessageHandler(JumpToChatMessage(controller))) },
        onCancelUpload = CancelUploadHandler(controller::cancelChatUpload),
        onAcceptGroupInvite = AcceptGroupInvite(controller),
        onDeclineGroupInvite = DeclineGroupInvite(controller),
        onVotePoll = { id, options -> messagesById[id]?.let { m -> options.firstOrNull()?.let(VotePollHandler(controller::votePoll, m)) } },
        roomId = roomId,
        onVoicePlayed = controller::markVoicePlayed,
        avatarBounceEnabled = false,
        hidingUnreadDividerState = hidingUnread,
        messagesById = messagesById,
        highlightMessageIdState = highlightId,
        editingMessageIdState = editingMessageId,
        actionMessageState = actionMessage,
        pendingActionMessageState = pendingActionMessage,
        editDraftState = editDraft,
        editOriginalState = editOriginal,
        photoViewerState = photoViewer,
    )

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                HeaderIconButton(BackToHome(controller), 44.dp) { ChatBackIcon(DiscordColors.TextMuted) }
                // When the DM list has no entry for this chat, an AuraDm is built from the chat
                // id, title and room id, so the header click always has one to pass.
                val chatDm = state.dms.firstOrNull { it.id == state.chatDmId } ?: AuraDm(state.chatDmId.orEmpty(), state.chatTitle, state.room?.id)
                Column(
                    Modifier.weight(1f).clickable(
                        onClick = PeerProfileOpener(
                            focusManager, keyboard, state.chatIsGroup, chatDm, state.chatPeerId.orEmpty(), onOpenProfile,
                            state.chatTitle, state.chatAvatarUrl.orEmpty(), groupInfoOpen,
                        ),
                    ),
                ) {
                    Text(state.chatTitle, color = DiscordColors.Text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    state.peerTypingNick?.let { Text("$it печатает…", color = DiscordColors.TextMuted, fontSize = 12.sp) }
                    if (state.chatRefreshing) Text("Обновление…", color = DiscordColors.TextMuted, fontSize = 12.sp)
                }
                Text(
                    "Поиск",
                    Modifier.clickable {
                        // Toggles the bar; when this closes it, the controller's search is
                        // cleared, the same as on back.
                        searchOpen.value = !searchOpen.value
                        if (!searchOpen.value) ClearChatSearch(controller)()
                    }.padding(8.dp),
                    color = DiscordColors.TextMuted,
                    fontSize = 14.sp,
                )
            }
            if (searchOpen.value) {
                // Picking a hit closes the bar and clears the search before asking the controller
                // to jump to that message.
                ChatSearchBar(controller, state, avatars) { id ->
                    searchOpen.value = false
                    ClearChatSearch(controller)()
                    JumpToChatMessage(controller)(id)
                }
            }
            state.error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = DiscordColors.Danger, fontSize = 13.sp) }
            // reverseLayout puts index 0 at the bottom, which is why the rows are built newest
            // first.
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, reverseLayout = true) {
                // Stable keys (message id, day key, a fixed unread key) let the list keep its
                // place when older pages are appended at the high-index end.
                items(
                    count = rows.size,
                    key = { i ->
                        when (val r = rows[i]) {
                            is DiscordFeedRow.Msg -> r.message.id
                            is DiscordFeedRow.Day -> "day:" + r.dayKey
                            DiscordFeedRow.Unread -> "unread"
                        }
                    },
                ) { i -> itemContent(i) }
            }
            // The read mark is considered only when the newest visible message is the user's own
            // and has finished uploading.
            val lastMine = reversed.firstOrNull()?.takeIf { it.userId == meId && !it.isUploading }
            val peerReadAt = state.peerReadAtByChannel[roomId] ?: 0L
            // Shown only in one-to-one chats when the peer's read time is at or after the message
            // time, e.g. created 1000 and read 1200; a channel with no read time counts as 0 and
            // shows nothing.
            if (lastMine != null && !state.chatIsGroup && peerReadAt >= lastMine.createdAt) {
                Text("Прочитано", Modifier.padding(horizontal = 16.dp), color = DiscordColors.TextMuted, fontSize = 11.sp)
            }
            DiscordComposer(
                controller = controller,
                state = state,
                composer = composer,
                editingMessageId = editingMessageId,
                editOriginal = editOriginal,
                emojiOpen = emojiOpen,
                attachOpen = attachOpen,
                recorder = recorder,
            )
        }
        // Placed in the Box after the Column so it draws over the feed; caption edits go to the
        // controller draft, and the draft effect above copies them back into the field.
        ComposerAttachSheet(
            visible = attachOpen.value,
            onDismiss = { attachOpen.value = false },
            onPickUris = SendChatAttachments(controller),
            onPickUri = SendChatAttachment(controller),
            onPickGif = { gif -> SendGifFromUrl(controller)(gif.sendUrl, state.draft) },
            onCreatePoll = controller::createPoll,
            onAttachActivity = { _, active -> if (roomId.isNotBlank()) controller.setComposerActivity(roomId, active) },
            caption = composer.value.text,
            onCaptionChange = controller::setDraft,
        )
        // The readers list is offered only for the user's own messages, the same test as isMine.
        MessageActionsSheet(
            message = actionMessage.value,
            isMine = actionMessage.value?.userId == meId,
            canShowReaders = actionMessage.value?.userId == meId,
            readers = state.messageReaders,
            readersLoading = state.messageReadersLoading,
            readersError = state.messageReadersError,
            onDismiss = { actionMessage.value = null },
            onReact = { emoji -> actionMessage.value?.let { ToggleReactionHandler(controller::toggleReaction, it)(emoji) }; actionMessage.value = null },
            onReply = {
                actionMessage.value?.let { MessageReplyAction(it, StartReply(controller), editingMessageId, composer, nonNullText(editOriginal))() }
                actionMessage.value = null
            },
            onEdit = {
                actionMessage.value?.let { m ->
                    editingMessageId.value = m.id
                    // The edit is set up by putting the message text into the field with the caret
                    // at the end; from then on typing no longer writes the draft.
                    editOriginal.value = m.text
                    composer.value = TextFieldValue(m.text, TextRange(m.text.length))
                }
                actionMessage.value = null
            },
            onForward = { actionMessage.value?.let(onForward); actionMessage.value = null },
            onRequestReaders = { actionMessage.value?.let { controller.requestMessageReaders(it.id, roomId) } },
            onClearReaders = controller::clearMessageReaders,
            onCopy = { actionMessage.value?.let { clipboard.setText(AnnotatedString(it.text)) }; actionMessage.value = null },
            onPin = { actionMessage.value?.let { SetMessagePinned(controller)(it.id, !it.pinned) }; actionMessage.value = null },
            onDelete = { actionMessage.value?.let { DeleteMessage(controller)(it.id) }; actionMessage.value = null },
        )
        // Drawn last in the Box, so the viewer covers the feed and both sheets.
        photoViewer.value?.let { viewer ->
            ChatPhotoViewer(viewer.toViewerState(), onDismiss = { photoViewer.value = null })
        }
    }
    // The actions wait for the keyboard to close when it was open: ActionMessageCallback keeps
    // the message as pending, and the keyboard is hidden here.
    LaunchedEffect(pendingActionMessage.value, keyboardBottom.value) {
        // Keyboard height is a key, so this runs again as the keyboard closes; once the height
        // reaches 0 the pending message moves to actionMessage and the sheet opens.
        val pending = pendingActionMessage.value ?: return@LaunchedEffect
        if (keyboardBottom.value <= 0.dp) {
            pendingActionMessage.value = null
            actionMessage.value = pending
        } else {
            // While the keyboard is still up, focus is cleared and the keyboard is hidden; the
            // height change that follows starts this effect again.
            focusManager.clearFocus(force = true)
            keyboard?.hide()
        }
    }
    LaunchedEffect(roomId) { scope.launch { hidingUnread.value = false } }
}

/** MessageReplyAction keeps the original text as a plain String state; this adapts the pane's nullable one. */
private fun nonNullText(state: androidx.compose.runtime.MutableState<String?>) = object : androidx.compose.runtime.MutableState<String> {
    // Reads null as an empty string and writes an empty string back as null, so cleared text
    // returns the pane's state to "no original".
    override var value: String
        get() = state.value.orEmpty()
        set(v) { state.value = v.ifEmpty { null } }
    override fun component1() = value
    // component1 and component2 let the adapter be destructured like any other MutableState.
    override fun component2(): (String) -> Unit = { value = it }
}

/**
 * Search panel: the query field schedules a controller search, two labels choose the sort order, a
 * notice shows when nothing matched, and the hits are listed below.
 */
@Composable
private fun ChatSearchBar(controller: DiscordController, state: DiscordUiState, avatars: Map<String, String>, onSelect: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().background(DiscordColors.Sheet)) {
        TextField(
            value = state.chatSearchQuery,
            onValueChange = ScheduleChatSearch(controller),
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            placeholder = { Text("Искать в чате") },
            singleLine = true,
            colors = discordFieldColors(),
        )
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The keys "newest" and "oldest" are passed to the controller as they are; the label
            // whose key equals chatSearchSort is drawn brighter.
            listOf("newest" to "Сначала новые", "oldest" to "Сначала старые").forEach { (key, label) ->
                Text(
                    label,
                    Modifier.clickable { SetChatSearchSort(controller)(key) }.padding(4.dp),
                    color = if (state.chatSearchSort == key) DiscordColors.Text else DiscordColors.TextMuted,
                    fontSize = 13.sp,
                )
            }
        }
        // The notice waits until a search is not running, so it does not show while hits are still
        // on their way.
        if (state.chatSearchQuery.isNotBlank() && !state.chatSearchSearching && state.chatSearchHits.isEmpty()) {
            Text("Ничего не найдено", Modifier.padding(12.dp), color = DiscordColors.TextMuted, fontSize = 13.sp)
        }
        val hits = state.chatSearchHits
        LazyColumn(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
            // Each hit gets the query trimmed and lowercased, along with the avatars and the
            // select callback.
            items(hits.size, key = ChatSearchItemKey({ it.id }, hits), contentType = ChatSearchItemContentType(ChatSearchNullItemDefault(), hits)) { i ->
                ChatSearchItemContent(hits, state.chatSearchQuery.trim().lowercase(), avatars, onSelect, i)
            }
        }
    }
}

/**
 * The indicator colors equal the container color, so the field shows no underline in either focus
 * state.
 */
@Composable
internal fun discordFieldColors() = TextFieldDefaults.colors(
    focusedContainerColor = DiscordColors.Input,
    unfocusedContainerColor = DiscordColors.Input,
    focusedTextColor = DiscordColors.Text,
    unfocusedTextColor = DiscordColors.Text,
    focusedIndicatorColor = DiscordColors.Input,
    unfocusedIndicatorColor = DiscordColors.Input,
)

/**
 * Composer column: the mention picker, reply bar and edit bar over the input row, then the emoji
 * panel; during an edit, changes stay in the field and the controller draft is left alone.
 */
@Composable
private fun DiscordComposer(
    controller: DiscordController,
    state: DiscordUiState,
    composer: androidx.compose.runtime.MutableState<TextFieldValue>,
    editingMessageId: androidx.compose.runtime.MutableState<String?>,
    editOriginal: androidx.compose.runtime.MutableState<String?>,
    emojiOpen: androidx.compose.runtime.MutableState<Boolean>,
    attachOpen: androidx.compose.runtime.MutableState<Boolean>,
    recorder: androidx.compose.runtime.MutableState<VoiceNoteRecorder?>,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val roomId = state.room?.id.orEmpty()
    val editing = editingMessageId.value
    val value = composer.value
    val mention = mentionQueryAt(value.text, value.selection.start)
    // The picker shows only when mentionQueryAt finds a query at the caret and no message is being
    // edited.
    if (mention != null && editing == null) {
        val dm = state.dms.firstOrNull { it.id == state.chatDmId }
        val members = chatMentionMembers(
            state.me?.id, state.chatIsGroup, dm, state.chatPeerId, state.chatTitle, state.chatAvatarUrl,
            state.friends, emptyMap(), emptyMap(), state.members,
        )
        // A picked nick is inserted into the field and the new text is sent to the draft right
        // away.
        MentionPickerPanel(filterMentionCandidates(members, mention.query), MentionPickerStyle.Discord, onPick = { m ->
            val next = insertMention(composer.value, m.nick)
            composer.value = next
            controller.setDraft(next.text)
        }, modifier = Modifier.padding(horizontal = 8.dp))
    }
    state.replyTo?.let { reply ->
        Row(Modifier.fillMaxWidth().background(DiscordColors.HeaderBtn).padding(horizontal = 12.dp, vertical = 6.dp)) {
            Text("Ответ для ${reply.nick}", Modifier.weight(1f), color = DiscordColors.TextMuted, fontSize = 13.sp)
            Text("✕", Modifier.clickable { ClearReply(controller)() }, color = DiscordColors.TextMuted)
        }
    }
    if (editing != null) {
        Row(Modifier.fillMaxWidth().background(DiscordColors.HeaderBtn).padding(horizontal = 12.dp, vertical = 6.dp)) {
            Text("Редактирование", Modifier.weight(1f), color = DiscordColors.TextMuted, fontSize = 13.sp)
            Text("✕", Modifier.clickable {
                // Cancelling an edit restores the field from the controller draft, which the edit
                // never changed.
                editingMessageId.value = null
                editOriginal.value = null
                composer.value = TextFieldValue(state.draft, TextRange(state.draft.length))
            }, color = DiscordColors.TextMuted)
        }
    }
    // Staged attachments count only for the current room; with a blank room id none are shown and
    // the mic stays offered.
    val staged = controller.stagedComposerAttach.collectAsState().value?.takeIf { it.channelId == roomId && roomId.isNotBlank() }
    StagedAttachStrip(staged?.uris.orEmpty(), DiscordColors.HeaderBtn)
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.clickable { attachOpen.value = true; emojiOpen.value = false }.padding(8.dp)) { DiscordAppIconsAndHints.attachIcon() }
        TextField(
            value = value,
            onValueChange = { next ->
                composer.value = next
                if (editingMessageId.value == null) {
                    // state.draft is read before setDraft, so typing "h" into an empty draft
                    // reports activity true once, and typing "hi" after that makes no activity
                    // call.
                    val wasBlank = state.draft.isBlank()
                    controller.setDraft(next.text)
                    if (roomId.isNotBlank() && wasBlank != next.text.isBlank()) controller.setComposerActivity(roomId, next.text.isNotBlank())
                }
            },
            modifier = Modifier.weight(1f).semantics { contentDescription = "Поле сообщения" }.onPreviewKeyEvent { e ->
                // A selection wrapped by a shortcut only adds markers, so the field stays as blank as it was.
                markdownShortcut(e, composer.value)?.also { composer.value = it; if (editingMessageId.value == null) controller.setDraft(it.text) } != null
            },
            placeholder = { Text("Написать ${state.chatTitle}") },
            shape = RoundedCornerShape(20.dp),
            colors = discordFieldColors(),
        )
        Text("☺", Modifier.clickable { emojiOpen.value = !emojiOpen.value }.padding(6.dp), color = DiscordColors.TextMuted, fontSize = 22.sp)
        val rec = recorder.value
        // Keyed on the recorder, so the disposable for a recording is released when it is
        // replaced, cleared or the composer leaves composition.
        DisposableEffect(rec) { rec?.let(::VoiceRecorderDisposable) ?: EmptyDisposable() }
        // Keyed on the recorder, so each new recording starts unpaused.
        val recPaused = remember(rec) { mutableStateOf(false) }
        // The mic or stop button replaces Send only when the field is blank, no edit is open and
        // nothing is staged.
        if (value.text.isBlank() && editing == null && staged == null) {
            if (rec != null) {
                // The bin throws the note away; tapping the label pauses and resumes it.
                Box(Modifier.clickable { recorder.value = null; rec.cancel() }.padding(6.dp)) { DiscordAppIconsAndHints.cancelRecordingIcon() }
                Text(
                    if (recPaused.value) "Пауза" else "Запись…",
                    Modifier.clickable { if (rec.isPaused) rec.resume() else rec.pause(); recPaused.value = rec.isPaused },
                    color = DiscordColors.Danger,
                    fontSize = 13.sp,
                )
            }
            Text(
                if (rec == null) "🎤" else "■",
                Modifier.clickable {
                    if (rec == null) {
                        val r = VoiceNoteRecorder(context)
                        // The recorder is kept only if start() returns true; otherwise the mic
                        // stays shown.
                        if (r.start()) recorder.value = r
                    } else {
                        recorder.value = null
                        // The recorder state is cleared first; when finish() returns null no voice
                        // note is sent.
                        rec.finish()?.let(controller::sendVoiceNote)
                    }
                }.padding(6.dp),
                color = DiscordColors.Text,
                fontSize = 18.sp,
            )
        } else {
            Text(
                "Отправить",
                Modifier.clip(RoundedCornerShape(16.dp)).background(DiscordColors.Accent).clickable {
                    if (editing != null) {
                        // A trimmed text that is blank or equal to the original makes no edit
                        // call, but the edit is still closed and the field goes back to the draft.
                        val text = composer.value.text.trim()
                        if (text.isNotEmpty() && text != editOriginal.value) EditMessage(controller)(editing, text)
                        editingMessageId.value = null
                        editOriginal.value = null
                        composer.value = TextFieldValue(state.draft, TextRange(state.draft.length))
                    } else {
                        // Called with no arguments; the text reaches the controller only through
                        // the setDraft calls made while typing.
                        controller.sendMessage()
                    }
                }.padding(horizontal = 14.dp, vertical = 10.dp),
                color = DiscordColors.Text,
                fontSize = 15.sp,
            )
        }
    }
    // Emojis go in at the selection start and the caret moves past them: "ab" with the caret at 1
    // and a two-unit emoji gives "a🙂b" with the caret at 3; a selected range is not removed.
    EmojiPickerPanel(
        visible = emojiOpen.value,
        onPick = { item ->
            val v = composer.value
            val start = v.selection.start.coerceIn(0, v.text.length)
            val text = v.text.substring(0, start) + item.emoji + v.text.substring(start)
            composer.value = TextFieldValue(text, TextRange(start + item.emoji.length))
            if (editingMessageId.value == null) controller.setDraft(text)
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
