/*
 * Chooses what fills the window of the Telegram-like look from the controller's state: the chat
 * list, the open chat inside a swipe-back gesture, or the open chat's info page. The state flow is
 * collected once here and passed down to each screen, and each screen calls back into the same
 * controller. The info page takes the chat's place while `info` holds the actions the chat handed
 * up through its onOpenInfo callback. Closing the info page sets `info` back to null.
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.data.ConnState
import ru.privelor.app.data.DiscordController
import ru.privelor.app.data.DiscordPane
import ru.privelor.app.data.DiscordUiState
import ru.privelor.app.data.displayChatListPreview
import ru.privelor.app.data.sameAuraUserId
import ru.privelor.app.ui.discord.Avatar
import ru.privelor.app.ui.discord.ChatBackIcon
import ru.privelor.app.ui.discord.ChatSwipeBack
import ru.privelor.app.ui.discord.HeaderIconButton
import ru.privelor.app.ui.discord.NoticeToast
import ru.privelor.app.ui.discord.dmPeer

/** The Telegram-like look: the list of chats, and the open chat in bubbles. */
@Composable
fun TelegramApp(
    controller: DiscordController,
    modifier: Modifier = Modifier,
    onLogout: () -> Unit,
) {
    // collectAsState recomposes this whole tree each time the controller publishes a new UI state.
    val state by controller.state.collectAsState()
    // Shown as this look's other short messages are.
    NoticeToast(controller, state)
    // The bar and keyboard insets are applied once here, so none of the screens below has to apply
    // them.
    Box(modifier.background(TelegramColors.Bg).systemBarsPadding().imePadding()) {
        // The chat opens its info with its own actions.
        var info by remember(state.room?.id) { mutableStateOf<TgChatActions?>(null) }
        // The chat needs both the Chat pane and a room; a Chat pane without a room falls through
        // to the home.
        if (state.pane == DiscordPane.Chat && state.room != null) {
            val infoActions = info
            if (infoActions != null) {
                TelegramChatInfo(controller, state, infoActions) { info = null }
            } else {
                // ChatSwipeBack is given backToHome and a lambda that draws the home. It hands the
                // chat a `block` callback, which the chat uses as its onBlockChatSwipe.
                ChatSwipeBack(controller::backToHome, { TelegramHome(controller, state, onLogout) }) { block ->
                    TelegramChat(controller, state, block) { info = it }
                }
            }
        } else {
            // With no open chat, the home is drawn on its own, without the swipe wrapper.
            TelegramHome(controller, state, onLogout)
        }
    }
}
