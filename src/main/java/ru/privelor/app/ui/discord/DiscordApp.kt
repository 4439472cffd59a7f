/*
 * Picks which full-screen pane to draw from the controller's state and a few local flags, then
 * layers the forwarding screen and a profile sheet over that pane. The settings flag takes
 * priority over everything else. An open chat is wrapped in ChatSwipeBack, which draws the home
 * beneath it while it is dragged right and calls the back callback when the drag settles.
 * NoticeToast shows each notice or error as a toast and then clears both fields in the
 * controller's state so they fire only once. discordChatTitle derives the title that the chat list
 * shows for a chat.
 */
package ru.privelor.app.ui.discord

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.flow.update
import ru.privelor.app.data.AuraMessage
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.ConnState
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.DiscordPane
import ru.privelor.app.data.DiscordUiState
import ru.privelor.app.data.displayChatListPreview

/** The Discord-like look: the list of chats, and the open chat. */
@Composable
fun DiscordApp(
    controller: DiscordController,
    modifier: Modifier = Modifier,
    onLogout: () -> Unit,
) {
    // Every new state emitted by the controller recomposes the whole tree below.
    val state by controller.state.collectAsState()
    // The home's screens over the chat list and the chat: settings, forwarding, group info, a profile.
    var settingsOpen by remember { mutableStateOf(false) }
    // While non-null, ForwardMessageScreen is drawn over whichever pane is showing.
    var forwarding by remember { mutableStateOf<AuraMessage?>(null) }
    // Reset to "" only after a forward is sent; dismissing the screen keeps the typed query.
    var forwardQuery by remember { mutableStateOf("") }
    // Kept as a MutableState object rather than a delegate because DiscordChatPane receives it and
    // can set it itself.
    val groupInfoOpen = remember { mutableStateOf(false) }
    // Holds the id, nick and avatar of the peer whose profile sheet is open.
    var profile by remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val openProfile: (String, String, String) -> Unit = { id, nick, avatar -> profile = Triple(id, nick, avatar) }
    // Clears the flag whenever the pane returns to Home, so it does not carry over to the next
    // chat.
    LaunchedEffect(state.pane) { if (state.pane == DiscordPane.Home) groupInfoOpen.value = false }
    NoticeToast(controller, state)
    val home: @Composable () -> Unit = {
        DiscordHome(controller, state, { settingsOpen = true }) { dm ->
            controller.openDm(dm)
            // For a group chat this shows GroupInfoScreen first; for any other chat the flag alone
            // changes no branch.
            groupInfoOpen.value = true
        }
    }
    // Remembered outside the branches, so its value survives while another pane is showing.
    val homeAlpha = remember { Animatable(0f) }
    // Branches are tried in order: settings, then group info (Chat pane with a room, the flag set
    // and a group chat), then the plain chat, then the home.
    Box(modifier.background(DiscordColors.Main).systemBarsPadding().imePadding()) {
        if (settingsOpen) {
            UserSettingsScreen(controller, state, { settingsOpen = false }, onLogout)
        } else if (state.pane == DiscordPane.Chat && state.room != null && groupInfoOpen.value && state.chatIsGroup) {
            GroupInfoScreen(controller, state, { groupInfoOpen.value = false }, openProfile)
        } else if (state.pane == DiscordPane.Chat && state.room != null) {
            // The home lambda is passed as the backdrop, so it is visible under the chat during a
            // swipe; block lets the chat pane disable the swipe.
            ChatSwipeBack(controller::backToHome, home) { block -> DiscordChatPane(controller, state, { forwarding = it }, openProfile, groupInfoOpen, block) }
        } else {
            // The home with no chat over it: its content fades in the first time it shows.
            LaunchedEffect(Unit) { ServerNoOverlayFadeIn(homeAlpha).fadeIn() }
            Box(Modifier.graphicsLayer { alpha = homeAlpha.value }) { home() }
        }
        // Composed after the pane in the same Box, so it draws on top of it.
        forwarding?.let { msg ->
            ForwardMessageScreen(
                buildForwardTargets(state.dms, state.me?.id, state.friends, state.room?.id),
                forwardQuery,
                { forwardQuery = it },
                { forwarding = null },
                { target ->
                    ForwardMessage(controller)(msg.id, msg.roomId, target.roomId)
                    // Closes the screen and clears the query once the forward has been dispatched.
                    forwarding = null
                    forwardQuery = ""
                },
            )
        }
        profile?.let { (id, nick, avatar) -> PeerProfileSheet(state, id, nick, avatar) { profile = null } }
    }
}

/** A chat's name as the list shows it. */
internal fun discordChatTitle(dm: AuraDm, state: DiscordUiState): String = when {
    // Checks run in order, so an official chat is titled "Aura" even if it is also saved or a
    // group; a blank group name falls back to "Группа", and a blank peer nick falls back to
    // dm.name.
    dm.isOfficial -> "Aura"
    dm.isSaved -> "Избранное"
    dm.isGroupChat -> dm.name.ifBlank { "Группа" }
    else -> dm.dmPeer(state.me?.id, state.friends, state.members).nick.ifBlank { dm.name }
}

/**
 * A chat that swipes right back to the home ([onBack]), which shows beneath it as the backdrop
 * while it moves; [content] blocks the swipe (its argument) while a panel of its own is open.
 * Both looks' chats sit in it.
 */
@Composable
internal fun ChatSwipeBack(onBack: () -> Unit, backdrop: @Composable () -> Unit, content: @Composable (block: (Boolean) -> Unit) -> Unit) {
    // onBack is reassigned on every recomposition, so the pointerInput block, which is keyed on
    // this remembered object and is not restarted, always calls the latest callback; content sets
    // allow to the inverse of its block argument.
    val swipe = remember { SwipeBackState() }.apply { this.onBack = onBack }
    // Whether the chat may be dragged is decided when the finger comes down, for the whole gesture.
    val gate = remember { SwipeBackGate() }
    // animX is the offset actually drawn; dragX accumulates the finger's position.
    val animX = remember { Animatable(0f) }
    val dragX = remember { mutableFloatStateOf(0f) }
    // Handed to animateSwipeBack and not read here.
    val closedBySwipe = remember { mutableStateOf(false) }
    val backdropAlpha = remember { Animatable(0f) }
    var backdropVisible by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // animX is remembered, so this collector starts once for the composable's lifetime.
    LaunchedEffect(animX) {
        // Only changes in visibility pass distinctUntilChanged; collectLatest cancels a running
        // fade-in if visibility flips back.
        snapshotFlow { animX.value }.map { BackdropVisibleMapper()(it) }.distinctUntilChanged().collectLatest {
            backdropVisible = it
            // Snapping to 0 on hide makes the next reveal fade in from fully transparent.
            if (it) BackdropFadeInEffect(backdropAlpha)() else backdropAlpha.snapTo(0f)
        }
    }
    // Composed before the chat Box, so the chat draws over it.
    if (backdropVisible) Box(Modifier.graphicsLayer { alpha = backdropAlpha.value }) { backdrop() }
    Box(
        Modifier.fillMaxSize().onSizeChanged { swipe.screenW = it.width.toFloat() }.pointerInput(swipe) {
            // One tracker per pointerInput block, reset at the start of every drag.
            val velocity = VelocityTracker()
            val settle: () -> Unit = {
                scope.launch {
                    animateSwipeBack(
                        animX, dragX.floatValue, swipe.screenW, velocity.calculateVelocity().x,
                        swipe.flingMs, swipe.openMs, closedBySwipe, dragX, swipe.onBack,
                    )
                }
            }
            // On drag start, swipe.allow is copied into the gate for the whole gesture, and dragX
            // resumes from the current animX, so catching a settling chat continues from where it
            // is.
            detectHorizontalDragGestures(
                onDragStart = { gate.allowDrag = swipe.allow; velocity.resetTracking(); dragX.floatValue = animX.value },
                onDragEnd = settle,
                onDragCancel = settle,
            ) { change, dx ->
                if (!gate.allowDrag) return@detectHorizontalDragGestures
                velocity.addPosition(change.uptimeMillis, change.position)
                // The offset cannot go left of the resting position: with dragX 10 and dx -30, the
                // result is 0.
                dragX.floatValue = (dragX.floatValue + dx).coerceAtLeast(0f)
                // snapTo is a suspend function, so it is launched rather than called directly.
                scope.launch { animX.snapTo(dragX.floatValue) }
            }
        }.offset { IntOffset(animX.value.roundToInt(), 0) },
    ) { content { swipe.allow = !it } }
}

/** The controller's confirmations and errors, shown once as a toast, in either look. */
@Composable
internal fun NoticeToast(controller: DiscordController, state: DiscordUiState) {
    val context = LocalContext.current
    // Runs again whenever either field changes; the notice wins over the error, and an error is
    // shown only while the connection is Connected.
    LaunchedEffect(state.notice, state.error) {
        (state.notice ?: state.error?.takeIf { state.conn == ConnState.Connected })?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            // Both fields are cleared even when only one was shown, so neither toasts again.
            controller._state.update { s -> s.copy(notice = null, error = null) }
        }
    }
}
