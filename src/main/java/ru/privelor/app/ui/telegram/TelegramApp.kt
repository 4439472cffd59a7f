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
import ru.privelor.app.ui.discord.HeaderIconButton
import ru.privelor.app.ui.discord.dmPeer

/** The Telegram-like look: the list of chats, and the open chat in bubbles. */
@Composable
fun TelegramApp(
    controller: DiscordController,
    modifier: Modifier = Modifier,
    onLogout: () -> Unit,
) {
    val state by controller.state.collectAsState()
    Box(modifier.background(TelegramColors.Bg).systemBarsPadding().imePadding()) {
        if (state.pane == DiscordPane.Chat && state.room != null) {
            TelegramChat(controller, state)
        } else {
            TelegramChats(controller, state, onLogout)
        }
    }
}

@Composable
private fun TelegramChats(controller: DiscordController, state: DiscordUiState, onLogout: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(TelegramColors.Surface).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (state.conn == ConnState.Connected) "Чаты" else "Соединение…",
                Modifier.weight(1f),
                color = TelegramColors.Text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text("Выйти", Modifier.clickable(onClick = onLogout).padding(8.dp), color = TelegramColors.Danger, fontSize = 15.sp)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(state.dms, key = { it.id }) { dm ->
                val peer = dm.dmPeer(state.me?.id, state.friends, state.members)
                val title = when {
                    dm.isOfficial -> "Aura"
                    dm.isSaved -> "Избранное"
                    else -> peer.nick.ifBlank { dm.name }
                }
                val unread = state.unreadDms.firstOrNull { it.channelId == dm.channelId }?.count ?: 0
                Row(
                    Modifier.fillMaxWidth().clickable { controller.openDm(dm) }.padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(peer.resolvedAvatar(), title, 54.dp, peer.online, peer.id.ifBlank { dm.id })
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(title, color = TelegramColors.Text, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            displayChatListPreview(dm, state.me?.id, state.typingByRoom).first,
                            color = TelegramColors.Muted,
                            fontSize = 15.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (unread > 0) {
                        Text(
                            "$unread",
                            Modifier.clip(CircleShape).background(TelegramColors.Blue).padding(horizontal = 7.dp, vertical = 2.dp),
                            color = TelegramColors.Text,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}
