/*
 * The home screen with its chat list and friends lists, and the small fields, tabs and dialogs it
 * uses. DiscordHome keeps only screen-local state in remembered values: the mode, the context
 * sheet and the open dialogs. It reads everything else from DiscordUiState and sends actions to
 * DiscordController. Messages mode shows MessagesList and Friends mode shows FriendsBody, which
 * writes its tab choice straight into controller._state. The context sheet and both dialogs are
 * drawn after the column inside one Box, so they cover it.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.ConnState
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.DiscordUiState
import ru.privelor.app.data.FriendsTab

/** A text field of the home screens, named by [label]. */
@Composable
internal fun HomeField(value: String, onChange: (String) -> Unit, label: String, modifier: Modifier = Modifier, singleLine: Boolean = true) {
    // The indicator colours equal the container colour, so no underline shows, focused or not.
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        shape = RoundedCornerShape(10.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = DiscordColors.Input,
            unfocusedContainerColor = DiscordColors.Input,
            focusedTextColor = DiscordColors.Text,
            unfocusedTextColor = DiscordColors.Text,
            focusedIndicatorColor = DiscordColors.Input,
            unfocusedIndicatorColor = DiscordColors.Input,
        ),
    )
}

/** A tab of the home screen's switches; the chosen one is lit. */
@Composable
internal fun HomeTab(text: String, selected: Boolean, onClick: () -> Unit) {
    // clickable sits inside the clip and before the padding, so the whole rounded pill, padding
    // included, takes the tap.
    Text(
        text,
        Modifier.clip(RoundedCornerShape(8.dp)).background(if (selected) DiscordColors.HeaderBtn else DiscordColors.Main)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) DiscordColors.Text else DiscordColors.TextDark,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** The friend's direct chat, when there is one. */
internal fun dmWith(state: DiscordUiState, userId: String): AuraDm? = state.dms.firstOrNull { dm ->
    !dm.isGroupChat && !dm.isOfficial && !dm.isSaved && dm.dmPeer(state.me?.id, state.friends, state.members).id == userId
}

/**
 * The home of the Discord-like look: chats (with the requests dialog, the chat's context sheet and
 * a new group) and friends (online, all, requests, add a friend).
 */
@Composable
internal fun DiscordHome(
    controller: DiscordController,
    state: DiscordUiState,
    onOpenSettings: () -> Unit,
    onOpenGroupInfo: (AuraDm) -> Unit,
) {
    // These values belong to this screen only. They survive recomposition but are not stored in
    // the controller.
    var mode by remember { mutableStateOf(HomeMode.Messages) }
    var dmContext by remember { mutableStateOf<DmListContext?>(null) }
    var requestsOpen by remember { mutableStateOf(false) }
    var newGroupOpen by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The header darkens while the chat list is scrolled away from its top.
    val scrolledAway = remember { mutableStateOf(false) }
    // The flow pairs "at the very top" with "cannot scroll further forward". snapshotFlow emits
    // only when that pair changes, and MessagesListScrollCollector gets each pair along with the
    // scrolledAway holder.
    LaunchedEffect(listState) {
        snapshotFlow { (listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) to !listState.canScrollForward }
            .collect(MessagesListScrollCollector(scrolledAway))
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The header darkens only in Messages mode. In Friends mode it keeps the main colour,
            // even if the chat list was left scrolled.
            Row(
                Modifier.fillMaxWidth().background(if (scrolledAway.value && mode == HomeMode.Messages) DiscordColors.User else DiscordColors.Main)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (mode == HomeMode.Messages) "Сообщения" else "Друзья",
                    Modifier.weight(1f),
                    color = DiscordColors.Text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The new-group button appears only on the chats tab, while the settings button is
                // always shown.
                if (mode == HomeMode.Messages) {
                    HeaderIconButton({ newGroupOpen = true }, 40.dp, content = DiscordAppIconsAndHints.newGroupIcon)
                }
                HeaderIconButton(onOpenSettings, 40.dp, content = DiscordAppIconsAndHints.settingsIcon)
            }
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A second tap on the open tab goes back to the newest chats.
                HomeTab("Чаты", mode == HomeMode.Messages) {
                    if (mode == HomeMode.Messages) scope.launch { scrollToTop(listState) } else mode = HomeMode.Messages
                }
                HomeTab("Друзья", mode == HomeMode.Friends) { mode = HomeMode.Friends }
            }
            // Any connection state other than Connected shows the connecting line.
            if (state.conn != ConnState.Connected) {
                Text("Подключение…", Modifier.padding(horizontal = 16.dp), color = DiscordColors.TextDark, fontSize = 13.sp)
            }
            if (mode == HomeMode.Messages) {
                // The requests line appears only when at least one incoming request exists, and a
                // tap opens the requests dialog.
                if (state.incoming.isNotEmpty()) {
                    Text(
                        "Заявки в друзья: ${state.incoming.size}",
                        Modifier.fillMaxWidth().clickable { requestsOpen = true }.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = DiscordColors.Accent,
                        fontSize = 14.sp,
                    )
                }
                // A long press chooses the context. Groups get the group context. A chat that is
                // not official or saved, whose peer is a current friend, gets the friend context
                // with that peer's id and nick. Any other chat sets dmContext to null.
                MessagesList(controller, state, listState) { dm ->
                    val peer = dm.dmPeer(state.me?.id, state.friends, state.members)
                    dmContext = when {
                        dm.isGroupChat -> DmListContext.Group(dm)
                        !dm.isOfficial && !dm.isSaved && state.friends.any { it.id == peer.id } -> DmListContext.Friend(dm, peer.id, peer.nick)
                        else -> null
                    }
                }
            } else {
                FriendsBody(controller, state)
            }
        }
        // The sheet is always composed with the current dmContext, and onDismiss sets it back to
        // null.
        DmListContextSheet(
            dmContext,
            onDismiss = { dmContext = null },
            onRemoveFriend = controller::removeFriend,
            // Inviting and editing happen on the group's info panel, which the open chat shows.
            onInviteGroup = onOpenGroupInfo,
            onEditGroup = onOpenGroupInfo,
            onLeaveGroup = { controller.leaveGroup(it.id) },
        )
        // Each dialog is drawn only while its flag is set, and its close callback clears that
        // flag. A new group is created with the typed name and null as the second argument.
        if (requestsOpen) RequestsDialog(state.incoming, AcceptFriend(controller), RejectFriend(controller)) { requestsOpen = false }
        if (newGroupOpen) NewGroupDialog(state.creatingGroup, { controller.createGroup(it, null) }) { newGroupOpen = false }
    }
}

@Composable
private fun MessagesList(controller: DiscordController, state: DiscordUiState, listState: LazyListState, onLongPress: (AuraDm) -> Unit) {
    // A minute's tick, so "last seen" words and typing lines follow the clock.
    val nowTick = remember { mutableIntStateOf(0) }
    // This loop lives as long as MessagesList stays composed. Each minute it bumps nowTick, which
    // is passed to the row content.
    LaunchedEffect(Unit) {
        while (true) {
            delay(60_000)
            nowTick.intValue++
        }
    }
    val dms = state.dms
    // Unread counts are looked up by channel id; if an id repeats, associate keeps the last count.
    val unread = state.unreadDms.associate { it.channelId to it.count }
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        // An empty chat list shows one hint item in place of the rows.
        if (dms.isEmpty()) {
            item(content = DiscordAppIconsAndHints.noChatsHint)
        } else {
            // The row content object is built once per composition of the list and wrapped into
            // the (index) lambda that items expects, passing the LazyItemScope along as its
            // receiver.
            items(
                dms.size,
                MessagesListItemsKey({ it.id }, dms),
                MessagesListItemsContentType(MessagesListItemsNoKey, dms),
                itemContent = MessagesListItemContent(
                    dms,
                    state.me?.id,
                    state.friends,
                    state.members,
                    state.typingByRoom,
                    controller::openDm,
                    onLongPress,
                    state.draftsByChannel,
                    nowTick,
                    unread,
                ).let { content -> { i -> content(this, i) } },
            )
        }
    }
}

@Composable
private fun FriendsBody(controller: DiscordController, state: DiscordUiState) {
    // A tap on a friend opens the direct chat only when one already exists. Without one, the tap
    // does nothing.
    val openFriend: (AuraUser) -> Unit = { user -> dmWith(state, user.id)?.let(controller::openDm) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A friends tab is lit only while the add-friend panel is closed, and choosing a tab
            // closes that panel in the same state update.
            FriendsTab.entries.forEach { tab ->
                val label = when (tab) {
                    FriendsTab.Online -> "В сети"
                    FriendsTab.All -> "Все"
                    FriendsTab.Pending -> "Заявки"
                }
                HomeTab(label, state.friendsTab == tab && !state.showAddFriend) {
                    // update applies the copy atomically on the controller's state flow, so the
                    // tab and the panel flag change together.
                    controller._state.update { it.copy(friendsTab = tab, showAddFriend = false) }
                }
            }
            HomeTab("Добавить в друзья", state.showAddFriend) { controller._state.update { it.copy(showAddFriend = true) } }
        }
        // While the add-friend panel is open, the lists are not shown; return@Column ends the
        // Column's content early.
        if (state.showAddFriend) {
            AddFriendPanel(controller, state)
            return@Column
        }
        LazyColumn(Modifier.fillMaxSize()) {
            when (state.friendsTab) {
                // The online list is filtered from state.friends on each composition.
                FriendsTab.Online -> friendItems(state.friends.filter { it.online }, FriendsBodyItemsNull, 1, openFriend)
                FriendsTab.All -> friendItems(state.friends, FriendsBodyItemsNull, 2, openFriend)
                // The Pending tab lists incoming requests first and outgoing ones after, each with
                // its own empty hint.
                FriendsTab.Pending -> {
                    val incoming = state.incoming
                    if (incoming.isEmpty()) {
                        item(content = DiscordAppIconsAndHints.noIncomingRequestsHint)
                    } else {
                        items(
                            incoming.size,
                            FriendsBodyItemsKey({ (it as AuraUser).id }, incoming),
                            FriendsBodyItemsContentType(FriendsBodyItemsNull, incoming),
                            FriendsBodyIncomingItem(incoming, AcceptFriendReference(controller), RejectFriend(controller)).let { c -> { i -> c(this, i) } },
                        )
                    }
                    val outgoing = state.pending
                    if (outgoing.isEmpty()) {
                        item(content = DiscordAppIconsAndHints.noOutgoingRequestsHint)
                    } else {
                        // Outgoing keys get an "out-" prefix so they differ from keys built from
                        // the plain id. A user listed both ways therefore never gives two items
                        // the same key.
                        items(
                            outgoing.size,
                            { "out-" + outgoing[it].id },
                            itemContent = FriendsBodyOutgoingItem(outgoing, RejectFriend(controller)).let { c -> { i -> c(this, i) } },
                        )
                    }
                }
            }
        }
    }
}

private fun LazyListScope.friendItems(friends: List<AuraUser>, none: (Any?) -> Nothing?, which: Int, openFriend: (AuraUser) -> Unit) {
    if (friends.isEmpty()) {
        // which is 1 for the online list and 2 for all friends, and only chooses the empty hint
        // text.
        item { EmptyHint(if (which == 1) "Никого нет в сети" else "Пока нет друзей") }
        return
    }
    // key takes Any? by its declared type, so each item is cast back to AuraUser to read its id.
    val key: (Any?) -> Any = { (it as AuraUser).id }
    items(
        friends.size,
        FriendsBodyItemsKey(key, friends),
        FriendsBodyItemsContentType(none, friends),
        itemContent = FriendsBodyFriendItem(friends, openFriend).let { c -> { i -> c(this, i) } },
    )
}

@Composable
private fun AddFriendPanel(controller: DiscordController, state: DiscordUiState) {
    // The relation is checked in order: a friend first, then an incoming request, then a sent one
    // (by id, by nick, or in pending), else none. A user who is both a friend and pending reads
    // friend.
    val relationFor: (String, String?) -> String = { id, nick ->
        when {
            state.friends.any { it.id == id } -> "friend"
            state.incoming.any { it.id == id } -> "incoming"
            id in state.addFriendSentIds || nick in state.addFriendSentNicks || state.pending.any { it.id == id } -> "sent"
            else -> "none"
        }
    }
    // The current user never appears among the results. When me is null, nothing is removed.
    val results = state.addFriendResults.filter { it.id != state.me?.id }
    Column(Modifier.fillMaxSize().padding(top = 4.dp)) {
        HomeField(state.addFriendDraft, SetAddFriendDraftReference(controller), "Ник друга", Modifier.padding(horizontal = 16.dp))
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The feedback line is red on error and uses the online colour otherwise. With no
            // feedback it is empty but still takes its weighted width.
            Text(
                state.addFriendFeedback.orEmpty(),
                Modifier.weight(1f),
                color = if (state.addFriendFeedbackError) DiscordColors.Danger else DiscordColors.Online,
                fontSize = 13.sp,
            )
            HomePill("Отправить заявку", onClick = SendFriendRequestReference(controller))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Each row receives the full results list and its index, together with relationFor and
            // the request and accept actions.
            items(
                results.size,
                AddFriendItemKey({ it.id }, results),
                AddFriendItemContentType(AddFriendNullItemDefault(), results),
            ) { index ->
                AddFriendItem(results, relationFor, SendFriendRequestToUserReference(controller), AcceptFriend(controller), index)
            }
        }
    }
}

/** Incoming friend requests over the home screen. */
@Composable
private fun RequestsDialog(incoming: List<AuraUser>, onAccept: (String) -> Unit, onReject: (String) -> Unit, onClose: () -> Unit) {
    HomeDialog("Заявки в друзья", onClose) {
        LazyColumn {
            items(
                incoming.size,
                RequestsDialogItemsKey({ it.id }, incoming),
                RequestsDialogItemsContentType(RequestsDialogItemsNoKey, incoming),
            ) { i ->
                val user = incoming[i]
                // The actions are remembered per callback and user, so recomposition reuses them,
                // while a changed user or callback gets new ones.
                val accept = remember(onAccept, user) { RequestsDialogAcceptAction(onAccept, user) }
                val reject = remember(onReject, user) { RequestsDialogRejectAction(onReject, user) }
                RequestRow(user, true, accept, reject, FriendsBodyNoopAction)
            }
        }
        // The empty hint is drawn below the list, inside the same card.
        if (incoming.isEmpty()) EmptyHint("Нет входящих заявок")
    }
}

@Composable
private fun NewGroupDialog(creating: Boolean, onCreate: (String) -> Unit, onClose: () -> Unit) {
    // The name lives only inside this dialog, so it starts empty each time the dialog opens.
    var name by remember { mutableStateOf("") }
    HomeDialog("Новая группа", onClose) {
        HomeField(name, { name = it }, "Название группы")
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End) {
            // A blank name is ignored. A valid name is handed on and the dialog closes at once,
            // without waiting for the group to be created.
            HomePill(if (creating) "Создаём…" else "Создать") {
                if (name.isNotBlank()) {
                    onCreate(name)
                    onClose()
                }
            }
        }
    }
}

/** A panel over the screen with a title and a close button. */
@Composable
internal fun HomeDialog(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Back closes the dialog, as the backdrop and the close button do.
    androidx.activity.compose.BackHandler(onBack = onClose)
    // The card fades in as the dialog opens.
    val cardAlpha = remember { Animatable(0f) }
    // The key is the remembered cardAlpha, so the fade runs once each time the dialog opens.
    LaunchedEffect(cardAlpha) { animateCardAlpha(cardAlpha) }
    // A tap on the dimmed backdrop closes the dialog.
    Box(Modifier.fillMaxSize().background(DiscordColors.Sheet.copy(alpha = 0.7f)).clickable(onClick = onClose)) {
        // The card has its own empty click with no ripple, so taps inside it are consumed and
        // never reach the backdrop's close.
        Column(
            Modifier.align(Alignment.Center).fillMaxWidth().padding(20.dp).graphicsLayer { alpha = cardAlpha.value }.clip(RoundedCornerShape(14.dp))
                .background(DiscordColors.Side).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}.padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = DiscordColors.Text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                HeaderIconButton(onClose, 36.dp, content = DiscordAppIconsAndHints.dialogCloseIcon)
            }
            content()
        }
    }
}
