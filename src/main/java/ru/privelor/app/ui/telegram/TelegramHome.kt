/*
 * Builds the home screen of the Telegram look and the chat-list, menu, row and info pieces it
 * uses. TelegramHome keeps the tab, settings and search state in remembered holders and passes
 * them to the tab composables. A collector of the pager's settled page writes the tab back, while
 * the tab bar only scrolls the pager. The chats tab shows one of two things: search results
 * (people or groups, picked by a string key), or incoming friend requests followed by the chat
 * rows. A long press on a row stores a popup that can open the chat or remove the friend.
 * TelegramChatInfo merges shared media with the loaded messages for the info screen.
 */
package ru.privelor.app.ui.telegram

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.ConnState
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.DiscordUiState
import ru.privelor.app.data.normalizedPresence
import ru.privelor.app.data.telegramChatStatusLabel
import ru.privelor.app.data.telegramPeerIsOnline
import ru.privelor.app.ui.chat.ChatListTimeWithTicks
import ru.privelor.app.ui.chat.chatListOwnLast
import ru.privelor.app.ui.chat.chatListOwnLastIsRead
import ru.privelor.app.ui.discord.Avatar
import ru.privelor.app.ui.discord.ChatPhotoViewerState
import ru.privelor.app.ui.discord.DmListContext
import ru.privelor.app.ui.discord.HeaderIconButton
import ru.privelor.app.ui.discord.SettingsDetail
import ru.privelor.app.ui.discord.dmPeer

/**
 * The home of the Telegram-like look: a pager of the chats, settings and profile tabs with a tab
 * bar under it. The pager's settled page picks the tab ([TabIndexCollector]); a tap on the bar
 * scrolls the pager there.
 */
@Composable
internal fun TelegramHome(controller: DiscordController, state: DiscordUiState, onLogout: () -> Unit) {
    // These holders are MutableState objects rather than delegated vars because they are handed to
    // TabIndexCollector and the tab composables, which read and write them directly.
    val tgTab = remember { mutableStateOf(TgTab.Chats) }
    val settingsDetailOpen = remember { mutableStateOf(false) }
    val settingsInitialDetail = remember { mutableStateOf<SettingsDetail?>(null) }
    val leftSearchOpen = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    // The value is a key, "people" or "channels", matching the chip keys of the chats tab. Only
    // "people" is checked there, so any other value shows the group results.
    val leftSearchTab = remember { mutableStateOf("people") }
    // Only this function and its lambdas change this flag, so a delegated local is enough.
    var creatingGroup by remember { mutableStateOf(false) }
    // The page count comes from TgTab.entries, so page i is TgTab.entries[i]. A new enum entry
    // adds both a page and a bar button.
    val pagerState = rememberPagerState { TgTab.entries.size }
    val scope = rememberCoroutineScope()
    // Keyed on pagerState, so one collection runs for the life of this screen. settledPage changes
    // only when a scroll ends, so the tab follows the pager once it stops, not during the
    // animation.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect(
            TabIndexCollector(controller, tgTab, settingsDetailOpen, settingsInitialDetail, leftSearchOpen, searchQuery, leftSearchTab),
        )
    }
    // A group made here opens as a chat; the form closes once the server has made it.
    LaunchedEffect(state.creatingGroup) { if (!state.creatingGroup) creatingGroup = false }
    // The form replaces the whole home. The holders, pager state and collector above are created
    // before this return, so the tab and page survive the trip. The effect above re-runs only when
    // state.creatingGroup changes. Setting this flag while the server flag is already false does
    // not close the form at once. It closes on the server flag's change back to false, or through
    // onBack.
    if (creatingGroup) {
        TelegramCreateGroupScreen(controller, state.creatingGroup, onBack = { creatingGroup = false })
        return
    }
    Column(Modifier.fillMaxSize()) {
        // Swiping is off, so pages change only through scrollPagerToTab, called from the bar or
        // from the profile tab's callbacks.
        HorizontalPager(pagerState, Modifier.weight(1f).fillMaxWidth(), userScrollEnabled = false) { page ->
            when (TgTab.entries[page]) {
                // The trailing lambda is onNewGroup; it swaps the home for the group form through
                // the flag above.
                TgTab.Chats -> TelegramChatsTab(controller, state, leftSearchOpen, searchQuery, leftSearchTab) { creatingGroup = true }
                // Settings gets the same detail holders that the profile's edit action sets and
                // that TabIndexCollector receives.
                TgTab.Settings -> TelegramSettingsTab(controller, state, settingsDetailOpen, settingsInitialDetail, onLogout)
                TgTab.Profile -> TelegramProfileTab(controller, state, onEdit = {
                    // The tab is set first, so the settled page keeps the page opened here.
                    tgTab.value = TgTab.Settings
                    settingsInitialDetail.value = SettingsDetail.Profile
                    settingsDetailOpen.value = true
                    scope.launch { scrollPagerToTab(pagerState, TgTab.Settings) }
                }, onSettings = { scope.launch { scrollPagerToTab(pagerState, TgTab.Settings) } })
            }
        }
        // The bar is outside the pager's weight, so it keeps its height and stays put while pages
        // scroll.
        Row(Modifier.fillMaxWidth().background(TelegramColors.Surface).padding(vertical = 6.dp)) {
            for (tab in TgTab.entries) {
                // The tint follows tgTab, which is written from the settled page, so a tapped tab
                // lights up after the scroll finishes.
                val tint = if (tgTab.value == tab) TelegramColors.Blue else TelegramColors.Muted
                // A tap only launches a pager scroll; tgTab is left to the settled-page collector.
                Column(
                    Modifier.weight(1f).clickable { scope.launch { scrollPagerToTab(pagerState, tab) } },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    when (tab) {
                        TgTab.Chats -> TelegramAppChatsIconLambda(tint)
                        TgTab.Settings -> TelegramAppSettingsIconLambda(tint)
                        TgTab.Profile -> TelegramAppProfileIconLambda(tint)
                    }
                    Text(tab.label, color = tint, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * The when covers every TgTab entry without an else, so a new entry will not compile until it has
 * a label.
 */
private val TgTab.label: String
    get() = when (this) {
        TgTab.Chats -> "Чаты"
        TgTab.Settings -> "Настройки"
        TgTab.Profile -> "Профиль"
    }

/** Reads the dot count of a typing line. */
internal fun readDotCount(dotCount: MutableIntState): Int = dotCount.intValue

/** Sets the dot count of a typing line. */
internal fun setDotCount(dotCount: MutableIntState, value: Int) {
    // Writing intValue makes every composable that reads dotCount.intValue recompose.
    dotCount.intValue = value
}

/** Sets whether the chat list is scrolled away from its top. */
internal fun setChatsScrolledAway(chatsScrolledAway: MutableState<Boolean>, value: Boolean) {
    // Writes the flag that picks the chats header background, Pill when true and Surface when
    // false.
    chatsScrolledAway.value = value
}

/**
 * The chats tab. With search open and a non-blank query it shows people or group results.
 * Otherwise it shows incoming requests and then every chat row. A tap on a person without a chat
 * opens TgUserCard in place of the whole tab. A long press on a row stores a TgDmPopup that is
 * drawn over the list with open and unfriend items.
 */
@Composable
private fun TelegramChatsTab(
    controller: DiscordController,
    state: DiscordUiState,
    searchOpen: MutableState<Boolean>,
    query: MutableState<String>,
    searchTab: MutableState<String>,
    onNewGroup: () -> Unit,
) {
    // The same listState feeds the scroll flag below and the chat LazyColumn, so the flag
    // describes that list.
    val listState = rememberLazyListState()
    val chatsScrolledAway = remember { mutableStateOf(false) }
    LaunchedEffect(listState) {
        // The pair is whether the list is at its very top (item 0, offset 0) and whether it cannot
        // scroll further. snapshotFlow emits only when the pair differs from the last one.
        snapshotFlow { (listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) to !listState.canScrollForward }
            .collect(ChatsScrolledAwayCollector(chatsScrolledAway))
    }
    // menu toggles the header menu. card, when set, takes over the tab. popup holds the
    // long-pressed chat and where to draw its menu.
    var menu by remember { mutableStateOf(false) }
    var card by remember { mutableStateOf<AuraUser?>(null) }
    var popup by remember { mutableStateOf<TgDmPopup?>(null) }
    // Remembered per controller, so rows and the popup share one action until the controller
    // changes.
    val onOpenDm = remember(controller) { OpenDmAction(controller) }
    // Falls back to an empty string when state.me is null.
    val meId = state.me?.id.orEmpty()
    // Enabled only while search is open. It runs the same three steps as the header back button
    // below: close, clear the query, clear the controller's results. Keep the two in step.
    BackHandler(searchOpen.value) {
        searchOpen.value = false
        query.value = ""
        controller.clearTgLeftSearch()
    }
    // The card takes the whole tab until it calls back with card = null.
    card?.let { user ->
        TgUserCard(controller, state, user) { card = null }
        // TgUserCard registers its own BackHandler later than the search one above, so back
        // reaches the card first.
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(if (chatsScrolledAway.value) TelegramColors.Pill else TelegramColors.Surface).padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // In search mode the title, search and menu buttons give way to a back button and the
            // query field.
            if (searchOpen.value) {
                HeaderIconButton({
                    searchOpen.value = false
                    query.value = ""
                    controller.clearTgLeftSearch()
                }, 44.dp, content = TelegramIcons.backIcon)
                // Each keystroke stores the query and calls searchTgLeft with the full text.
                // Results come back through state.tgPeopleResults and state.tgChannelsResults.
                TextField(
                    value = query.value,
                    onValueChange = {
                        query.value = it
                        controller.searchTgLeft(it)
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Поиск") },
                    singleLine = true,
                    colors = tgFieldColors(),
                )
            } else {
                // Any connection state other than ConnState.Connected shows the connecting text
                // instead of the title.
                Text(
                    if (state.conn == ConnState.Connected) "Чаты" else "Соединение…",
                    Modifier.weight(1f).padding(start = 10.dp),
                    color = TelegramColors.Text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                HeaderIconButton({ searchOpen.value = true }, 44.dp) {
                    Icon(Icons.Filled.Search, contentDescription = "Поиск", tint = TelegramColors.Text)
                }
                HeaderIconButton({ menu = !menu }, 44.dp, content = TelegramIcons.moreIcon)
            }
        }
        // The menu is drawn in the layout under the header, not as a window, and only while menu
        // is true.
        TgMenu(menu, { menu = false }) {
            // The menu is closed before onNewGroup so it is not left open when the home comes
            // back.
            TgMenuItem("Новая группа") {
                menu = false
                onNewGroup()
            }
        }
        // Results replace the chat list only for a non-blank query. An open search with a blank
        // query falls through to the chat list, with the friend requests hidden.
        if (searchOpen.value && query.value.isNotBlank()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip writes its key into searchTab, which picks the list below.
                for ((key, label) in listOf("people" to "Люди", "channels" to "Группы")) {
                    Text(
                        label,
                        Modifier.clip(RoundedCornerShape(999.dp))
                            .background(if (searchTab.value == key) TelegramColors.Blue else TelegramColors.Pill)
                            .clickable { searchTab.value = key }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        color = TelegramColors.Text,
                        fontSize = 14.sp,
                    )
                }
            }
            if (searchTab.value == "people") {
                val people = state.tgPeopleResults
                // A tapped person opens an existing one-to-one chat if there is one. That means a
                // chat that is not a group, not official, and has the person in memberIds or
                // members; either list is enough. Example: a user only in a group chat finds no
                // match, so the card opens instead.
                val content = PeopleSearchItemContent(people, state.dms, meId) { user ->
                    val dm = state.dms.firstOrNull { dm ->
                        !dm.isGroupChat && !dm.isOfficial && (dm.memberIds.contains(user.id) || dm.members.any { it.id == user.id })
                    }
                    if (dm != null) onOpenDm(dm) else card = user
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keys come from each hit's id, so two results with the same id would clash in
                    // the LazyColumn.
                    items(
                        people.size,
                        key = TgPeopleSearchKey({ it.id }, people),
                        contentType = TgPeopleSearchContentType(TgPeopleSearchNullKey, people),
                    ) { index -> with(content) { Content(index) } }
                }
            } else {
                val channels = state.tgChannelsResults
                // A group hit opens by its id through controller.openChannel.
                val content = TgChannelsSearchItemContent(channels) { controller.openChannel(it.id) }
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        channels.size,
                        key = TgChannelsSearchKeyOf({ (it as ru.privelor.app.data.AuraChannelHit).id }, channels),
                        contentType = TgChannelsSearchContentTypeOf(TgChannelsSearchNullKey, channels),
                    ) { index -> with(content) { Content(index) } }
                }
            }
            // Ends the Column's content so no chat list is built. The popup below is outside the
            // Column and is still drawn.
            return@Column
        }
        val dms = state.dms
        // Rebuilt only when unreadDms changes. If two entries share a channelId, associateBy keeps
        // the last one.
        val unreadByChannel = remember(state.unreadDms) { state.unreadDms.associateBy { it.channelId } }
        // The third argument is the id of the chat whose popup is open, taken from either context
        // type, or null when there is no popup.
        val rows = TelegramChatsItemContent(
            dms,
            state,
            popup?.context?.let { (it as? DmListContext.Friend)?.dm?.id ?: (it as? DmListContext.Group)?.dm?.id },
            onOpenDm,
            { dm, x, y, bounds ->
                val peer = dm.dmPeer(state.me?.id, state.friends, state.members)
                // Groups get a Group context. Everything else gets a Friend context with the
                // peer's id and nick from dmPeer, used later by the unfriend item.
                val context = if (dm.isGroupChat) DmListContext.Group(dm) else DmListContext.Friend(dm, peer.id, peer.nick)
                popup = TgDmPopup(context, x, y, bounds)
            },
            unreadByChannel,
        )
        LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // Requests are shown only with search closed. Reaching here with search open means the
            // query is blank.
            if (!searchOpen.value) {
                // The "in-" prefix keeps request keys apart from chat ids in the same LazyColumn,
                // which rejects duplicate keys.
                items(state.incoming.size, key = { "in-" + state.incoming[it].id }) { index ->
                    TgFriendRequestRow(controller, state.incoming[index])
                }
            }
            // rows is called with the LazyItemScope and the index, so TelegramChatsItemContent
            // reads dms itself.
            items(dms.size, key = { dms[it].id }, contentType = TelegramChatsContentType({ "dm" }, dms)) { index ->
                rows(this, index)
            }
        }
    }
    // Drawn after the Column at the stored press position. The position is in pixels, and its
    // fractions are dropped by toInt.
    popup?.let { p ->
        TgMenu(true, { popup = null }, Modifier.offset { IntOffset(p.x.toInt(), p.y.toInt()) }) {
            TgMenuItem("Открыть") {
                popup = null
                // A popup context is always one of the two kinds built above, so when it is not a
                // Friend it is cast to Group.
                OpenDmAction(onOpenDm = onOpenDm, dm = (p.context as? DmListContext.Friend)?.dm ?: (p.context as DmListContext.Group).dm)()
            }
            val friend = p.context as? DmListContext.Friend
            // The unfriend item appears only while the peer is still in state.friends.
            if (friend != null && state.friends.any { it.id == friend.friendId }) {
                TgMenuItem("Удалить из друзей", Color(0xFFFF8A80)) {
                    popup = null
                    RemoveFriendReference(controller)(friend.friendId)
                }
            }
        }
    }
}

/** A menu in the screen's own layout (not a popup window); back closes it. */
@Composable
internal fun TgMenu(open: Boolean, onDismiss: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Nothing is composed while closed, so the BackHandler below exists only while the menu is
    // open.
    if (!open) return
    // The handler is composed after the screen's own handlers, so back closes the menu first.
    BackHandler(onBack = onDismiss)
    // The caller's modifier goes on the inner Column, so an offset moves the menu from the top-end
    // corner of the full-width Box.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        Column(modifier.padding(8.dp).clip(RoundedCornerShape(12.dp)).background(TelegramColors.Pill).padding(vertical = 4.dp)) { content() }
    }
}

/**
 * Menu entry with an optional leading icon. The 14dp gap before the label is added only when an
 * icon is given.
 */
@Composable
internal fun TgMenuItem(label: String, color: Color = TelegramColors.Text, icon: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    Row(Modifier.clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        icon?.invoke()
        Text(label, Modifier.padding(start = if (icon != null) 14.dp else 0.dp), color = color, fontSize = 15.sp)
    }
}

/** An incoming friend request over the chat list, with accept and decline. */
@Composable
private fun TgFriendRequestRow(controller: DiscordController, user: AuraUser) {
    // Both actions are remembered per controller, so rows reuse them across recompositions.
    val accept = remember(controller) { AcceptFriendReference(controller) }
    val reject = remember(controller) { RejectFriendReference(controller) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(user.resolvedAvatar(), user.nick, 54.dp, userId = user.id)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(user.nick, color = TelegramColors.Text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text("Заявка в друзья", color = TelegramColors.Muted, fontSize = 14.sp)
        }
        // Both actions only send the user id. The row goes away when state.incoming no longer has
        // the user.
        Text("Принять", Modifier.clickable { accept(user.id) }.padding(8.dp), color = TelegramColors.Blue, fontSize = 14.sp)
        Text("Отклонить", Modifier.clickable { reject(user.id) }.padding(8.dp), color = TelegramColors.Muted, fontSize = 14.sp)
    }
}

/** A person found by the search who has no chat with me yet: add, cancel or remove as a friend. */
@Composable
private fun TgUserCard(controller: DiscordController, state: DiscordUiState, user: AuraUser, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    // The three flags pick the action in the when below, in this order: friend, incoming, sent,
    // else add. Example: a user who is both a friend and pending gets the remove action.
    val friend = state.friends.any { it.id == user.id }
    // A request counts as sent if the user is in state.pending or their id is in addFriendSentIds;
    // either source is enough.
    val sent = state.pending.any { it.id == user.id } || user.id in state.addFriendSentIds
    val incoming = state.incoming.any { it.id == user.id }
    Column(Modifier.fillMaxSize().background(TelegramColors.Bg)) {
        HeaderIconButton(onClose, 44.dp, content = TelegramIcons.backIcon)
        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(user.resolvedAvatar(), user.nick, 96.dp, userId = user.id)
            Text(user.nick, color = TelegramColors.Text, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
            Text(presenceLabel(normalizedPresence(user), user.online), color = TelegramColors.MutedSoft, fontSize = 14.sp)
            if (user.bio.isNotBlank()) Text(user.bio, color = TelegramColors.Text, fontSize = 15.sp, modifier = Modifier.padding(top = 8.dp))
        }
        when {
            // The remove action builds a RemoveFriendReference at click time and calls it with the
            // user id.
            friend -> TgCardAction("Удалить из друзей", Color(0xFFFF8A80), TelegramIcons.removeFriendIcon) {
                RemoveFriendReference(controller)(user.id)
            }
            incoming -> TgCardAction("Принять заявку", TelegramColors.Text, TelegramIcons.addFriendIcon) {
                AcceptFriendReference(controller)(user.id)
            }
            sent -> TgCardAction("Отменить заявку", Color(0xFFFF8A80), TelegramIcons.cancelRequestIcon) {
                RejectFriendReference(controller)(user.id)
            }
            else -> TgCardAction("Добавить в друзья", TelegramColors.Text, TelegramIcons.addFriendIcon) {
                controller.sendFriendRequestToUser(user)
            }
        }
        // Shown under the action whenever the controller has feedback text, whichever action was
        // used.
        state.addFriendFeedback?.let { Text(it, color = TelegramColors.Muted, fontSize = 14.sp, modifier = Modifier.padding(16.dp)) }
    }
}

/**
 * Full-width clickable row holding an icon and a label in the given color.
 */
@Composable
private fun TgCardAction(label: String, color: Color, icon: @Composable () -> Unit, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Text(label, color = color, fontSize = 16.sp, modifier = Modifier.padding(start = 16.dp))
    }
}

/** A result of the people or group search: avatar, title and one line under it. */
@Composable
internal fun TgSearchResultRow(title: String, subtitle: String, onClick: () -> Unit, avatar: @Composable () -> Unit) {
    // The caller supplies the avatar slot. Title and subtitle each keep to one line and end in an
    // ellipsis.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        avatar()
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(title, color = TelegramColors.Text, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = TelegramColors.Muted, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** What a person's presence reads as in a search result. */
internal fun presenceLabel(presence: String, online: Boolean): String = when {
    // dnd and idle are checked before the online flag, so presence "idle" with online true reads
    // as idle. Only the remaining cases go through telegramPeerIsOnline.
    presence == "dnd" -> "не беспокоить"
    presence == "idle" -> "отошёл(а)"
    telegramPeerIsOnline(presence, online) -> "в сети"
    else -> "не в сети"
}

/**
 * The line under a chat that has no message yet: a group says so, a DM tells the peer's presence
 * or when they were last seen.
 */
internal fun tgDmListPreview(
    dm: AuraDm,
    peerId: String?,
    friends: List<AuraUser>,
    members: List<AuraUser>,
    connected: Boolean,
    lastSeenAt: Long?,
    idleSinceAt: Long?,
): String {
    // Groups return the fixed label before any peer lookup.
    if (dm.isGroupChat) return "Группа"
    // Looks in friends, then members, then dm.members, and the first id match wins. A null peerId
    // or no match gives an empty line.
    val peer = (friends + members + dm.members).firstOrNull { it.id == peerId } ?: return ""
    // The false and 0 are in the places where TelegramChatInfo passes chatIsGroup and the member
    // count.
    return telegramChatStatusLabel(normalizedPresence(peer), peer.online, connected, lastSeenAt, false, 0, null, idleSinceAt)
}

/**
 * One chat of a list: avatar, title, time with read ticks, the preview (a draft, or a typing line
 * whose dots run) and the unread count.
 */
@Composable
internal fun TelegramDmRow(
    dm: AuraDm,
    meId: String?,
    title: String,
    peerAvatarUrl: String?,
    peerId: String?,
    previewText: String,
    unreadCount: Int,
    onClick: () -> Unit,
    previewIsDraft: Boolean = false,
    previewIsTyping: Boolean = false,
    peerReadAt: Long = 0L,
    showProfileStatus: Boolean = false,
    isHighlighted: Boolean = false,
    onLongPress: ((Float, Float, Rect) -> Unit)? = null,
) {
    // Updated on every layout, so the press handler can report window coordinates and row bounds
    // to onLongPress.
    val windowOrigin = remember { mutableStateOf(Offset.Zero) }
    val rowBounds = remember { mutableStateOf(Rect.Zero) }
    val pressing = remember { mutableStateOf(false) }
    // Starts at 1 dot. animateDots is restarted whenever previewIsTyping changes.
    val dotCount = remember { mutableIntStateOf(1) }
    LaunchedEffect(previewIsTyping) { animateDots(previewIsTyping, dotCount) }
    // The online dot needs showProfileStatus, a non-group chat, and the peer marked online inside
    // dm.members; other user lists are not checked.
    val online = showProfileStatus && !dm.isGroupChat && dm.members.any { it.id == peerId && it.online }
    // Recomputed only when lastActivityAt changes. Zero or a negative value gives no time.
    val time = remember(dm.lastActivityAt) {
        if (dm.lastActivityAt <= 0L) "" else java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(java.util.Date(dm.lastActivityAt))
    }
    Row(
        Modifier.fillMaxWidth()
            .background(if (isHighlighted || pressing.value) TelegramColors.Pill else Color.Transparent)
            .onGloballyPositioned {
                windowOrigin.value = it.positionInWindow()
                rowBounds.value = it.boundsInWindow()
            }
            .pointerInput(onClick, onLongPress) {
                // pointerInput is keyed on both lambdas, so new lambda instances restart the
                // handler. Without a long-press callback, a no-op is passed with the flag set to
                // false.
                with(TelegramDmRowPressHandler(onLongPress != null, onLongPress ?: { _, _, _ -> }, windowOrigin, rowBounds, pressing, onClick)) { invoke() }
            }
            .semantics {
                // pointerInput gives accessibility services no click action, so one is declared
                // here. It returns true to report the click as handled.
                onClick {
                    onClick()
                    true
                }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Saved messages get the bookmark avatar. Other chats use the peer's avatar and id,
        // falling back to the chat's own.
        if (dm.isSaved) SavedBookmarkAvatar(54.dp) else Avatar(peerAvatarUrl ?: dm.avatarUrl, title, 54.dp, online, peerId ?: dm.id)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = TelegramColors.Text, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                ChatListTimeWithTicks(time, chatListOwnLast(dm, meId), chatListOwnLastIsRead(dm, meId, peerReadAt), TelegramColors.Muted)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Trailing dots and ellipses are stripped before the animated dots are added.
                // Example: "typing…" with dotCount 2 becomes "typing..".
                val line = if (previewIsTyping) previewText.trimEnd('.', '…') + ".".repeat(dotCount.intValue) else previewText
                Text(
                    line,
                    Modifier.weight(1f),
                    color = when {
                        // A draft's color wins over typing when both flags are set.
                        previewIsDraft -> TelegramColors.Danger
                        previewIsTyping -> TelegramColors.Blue
                        else -> TelegramColors.Muted
                    },
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge is drawn only for a positive count.
                if (unreadCount > 0) {
                    Text(
                        "$unreadCount",
                        Modifier.padding(start = 6.dp).clip(CircleShape).background(TelegramColors.AccentBadge).padding(horizontal = 7.dp, vertical = 2.dp),
                        color = TelegramColors.Text,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/** The chats a message can be forwarded to; [onPick] gets the chosen chat and its title. */
@Composable
internal fun TgForwardList(state: DiscordUiState, onPick: (AuraDm, String) -> Unit, modifier: Modifier = Modifier) {
    // Rebuilt only when dms, friends or members change. Chats whose channelId is null are dropped.
    val items = remember(state.dms, state.friends, state.members) {
        state.dms.filter { it.channelId != null }.map { dm ->
            val peer = dm.dmPeer(state.me?.id, state.friends, state.members)
            // A blank peer nick falls back to the chat name. Saved messages always get the fixed
            // title.
            val title = if (dm.isSaved) "Избранное" else peer.nick.ifBlank { dm.name }
            Triple(dm, title, ru.privelor.app.ui.discord.DmPeer(peer.nick, peer.resolvedAvatar(), peer.id))
        }
    }
    // Built on each recomposition from the remembered items, my id and onPick.
    val content = TgForwardItemContent(items, state.me?.id.orEmpty(), onPick)
    LazyColumn(modifier) {
        // Each key is the chat id pulled from the Triple's first element.
        items(
            items.size,
            key = TgForwardItemsKey({ (it as Triple<*, *, *>).let { t -> (t.first as AuraDm).id } }, items),
            contentType = TgForwardItemsContentType(TgForwardItemsDefaultKey, items),
        ) { index ->
            content.Content(this, index)
        }
    }
}

/**
 * Information about the open chat: the peer (or the group, or saved messages) with its status, the
 * chat's mute switch and its shared media, files, links, music and voice notes; a shared item jumps
 * back to its message.
 */
@Composable
internal fun TelegramChatInfo(controller: DiscordController, state: DiscordUiState, actions: TgChatActions, onBack: () -> Unit) {
    // With no open room, nothing is shown.
    val roomId = state.room?.id ?: return
    // Shared media is requested once per room id, and again when the room changes.
    LaunchedEffect(roomId) { controller.requestSharedMedia(roomId) }
    // Matches either the chat the UI points at or a chat whose channel is the room.
    val dm = state.dms.firstOrNull { it.id == state.chatDmId || it.channelId == roomId }
    val peer = if (state.chatIsGroup || dm == null || dm.isSaved) {
        AuraUser(id = dm?.id ?: roomId, nick = dm?.name ?: state.chatTitle, avatarUrl = state.chatAvatarUrl)
    } else {
        dm.dmPeer(state.me?.id, state.friends, state.members)
    }
    // The member count is dm.members when non-empty, otherwise state.members. Example: an empty
    // member list and five room members give 5.
    val status = telegramChatStatusLabel(
        normalizedPresence(peer),
        peer.online,
        state.conn == ConnState.Connected,
        state.lastSeenByUserId[peer.id],
        state.chatIsGroup,
        (dm?.members?.takeIf { it.isNotEmpty() } ?: state.members).size,
        null,
        state.idleSinceByUserId[peer.id],
    )
    // distinctBy keeps the first copy, so a shared-media item wins over a loaded message with the
    // same id. The result runs oldest first.
    val messages = remember(state.sharedMedia, state.messages) {
        (state.sharedMedia + state.messages).distinctBy { it.id }.sortedBy { it.createdAt }
    }
    // Friends not yet in the group can be invited from under its info.
    val invitable = if (!state.chatIsGroup) emptyList() else state.friends.filter { f -> state.members.none { it.id == f.id } && dm?.memberIds?.contains(f.id) != true }
    // A tap on an invite row sends that friend's id to actions.onInviteToGroup.
    val inviteRows = TgDrawerInviteListItem(invitable) { actions.onInviteToGroup(it.id) }
    // Holds the open photo viewer; null means closed.
    var viewer by remember { mutableStateOf<ChatPhotoViewerState?>(null) }
    Column(Modifier.fillMaxSize()) {
        TelegramChatInfoScreen(
            peer = peer,
            channelId = roomId,
            statusLabel = if (dm?.isSaved == true) "" else status,
            messages = messages,
            saved = dm?.isSaved == true,
            onBack = onBack,
            onOpenPhoto = { urls, index, videos -> viewer = ChatPhotoViewerState(urls, index, peer.nick, videoFlags = videos) },
            onJumpToMessage = { id ->
                onBack()
                controller.jumpToChatMessage(id)
            },
            modifier = Modifier.weight(1f),
        )
        // The rename row appears only for groups.
        if (state.chatIsGroup) {
            // Resets to the current name whenever the group's nick changes.
            var name by remember(peer.nick) { mutableStateOf(peer.nick) }
            Row(Modifier.fillMaxWidth().background(TelegramColors.Surface), verticalAlignment = Alignment.CenterVertically) {
                TextField(name, { name = it }, Modifier.weight(1f), label = { Text("Название группы") }, singleLine = true, colors = tgFieldColors())
                // The untrimmed text is compared but the trimmed text is sent. Example: nick
                // "Team" and field "Team " enable the button and send "Team".
                Text(
                    "Переименовать",
                    Modifier.clickable(enabled = name.isNotBlank() && name != peer.nick) { actions.onUpdateGroup(name.trim(), null, false) }.padding(12.dp),
                    color = TelegramColors.Blue,
                )
            }
        }
        if (invitable.isNotEmpty()) {
            // The invite list is capped at 220dp so the info screen keeps most of the height.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 220.dp).background(TelegramColors.Surface)) {
                items(invitable.size, key = { invitable[it].id }) { index -> with(inviteRows) { Content(index) } }
            }
        }
    }
    // The viewer is drawn over everything. Its BackHandler is composed last, so back closes it
    // before anything else.
    viewer?.let { v ->
        BackHandler { viewer = null }
        TgPhotoViewer(v) { viewer = null }
    }
}
