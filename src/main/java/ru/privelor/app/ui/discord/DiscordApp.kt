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
    val state by controller.state.collectAsState()
    Box(modifier.background(DiscordColors.Main).systemBarsPadding().imePadding()) {
        if (state.pane == DiscordPane.Chat && state.room != null) {
            DiscordChatPane(controller, state)
        } else {
            DiscordHome(controller, state, onLogout)
        }
    }
}

/** A chat's name as the list shows it. */
internal fun discordChatTitle(dm: AuraDm, state: DiscordUiState): String = when {
    dm.isOfficial -> "Aura"
    dm.isSaved -> "Избранное"
    dm.isGroupChat -> dm.name.ifBlank { "Группа" }
    else -> dm.dmPeer(state.me?.id, state.friends, state.members).nick.ifBlank { dm.name }
}

@Composable
private fun DiscordHome(controller: DiscordController, state: DiscordUiState, onLogout: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Сообщения", Modifier.weight(1f), color = DiscordColors.Text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("Выйти", Modifier.clickable(onClick = onLogout).padding(8.dp), color = DiscordColors.Danger, fontSize = 15.sp)
        }
        if (state.conn != ConnState.Connected) {
            Text("Подключение…", Modifier.padding(horizontal = 16.dp), color = DiscordColors.TextDark, fontSize = 13.sp)
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(state.dms, key = { it.id }) { dm ->
                val unread = state.unreadDms.firstOrNull { it.channelId == dm.channelId }?.count ?: 0
                val peer = dm.dmPeer(state.me?.id, state.friends, state.members)
                Row(
                    Modifier.fillMaxWidth().clickable { controller.openDm(dm) }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(peer.resolvedAvatar(), discordChatTitle(dm, state), 40.dp, peer.online, peer.id.ifBlank { dm.id })
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(discordChatTitle(dm, state), color = DiscordColors.TextBright, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            displayChatListPreview(dm, state.me?.id, state.typingByRoom).first,
                            color = DiscordColors.TextDark,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    if (unread > 0) {
                        Text(
                            "$unread",
                            Modifier.clip(RoundedCornerShape(10.dp)).background(DiscordColors.Danger).padding(horizontal = 7.dp, vertical = 2.dp),
                            color = DiscordColors.Text,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}
