/*
 * Shows a full-screen picker of chats as a target for shared content, and passes the chat the user
 * taps to onPick. The telegram flag chooses the Telegram or Discord palette. The body shows a
 * loading message, an empty message, or a lazy list of chats. Each row takes its title from
 * shareChatTitle and its avatar from the first member other than meId, falling back to the chat's
 * own avatar URL. A back press calls onClose.
 */
package ru.privelor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.data.AuraDm
import ru.privelor.app.ui.discord.Avatar
import ru.privelor.app.ui.discord.DiscordColors
import ru.privelor.app.ui.telegram.TelegramColors

@Composable
fun ShareTargetScreen(
    telegram: Boolean,
    chats: List<AuraDm>,
    meId: String?,
    loading: Boolean,
    onPick: (AuraDm) -> Unit,
    onClose: () -> Unit,
) {
    // The system back gesture goes straight to onClose, so the caller decides what closing the
    // picker means.
    BackHandler(onBack = onClose)
    // The palette is chosen once per composition from the flag. The Discord theme uses Sheet for
    // the background and TextDark for muted text.
    val bg = if (telegram) TelegramColors.Bg else DiscordColors.Sheet
    val textColor = if (telegram) TelegramColors.Text else DiscordColors.Text
    val muted = if (telegram) TelegramColors.Muted else DiscordColors.TextDark
    Column(
        Modifier
            .fillMaxSize()
            .background(bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(8.dp))
        Text(
            "Отправить в Aura",
            color = textColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            "Выбери чат — текст и вложения откроются в поле ввода",
            color = muted,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        // Branch order matters. The loading text appears only while the list is empty, so once any
        // chats arrive they are shown even if loading is still true.
        when {
            chats.isEmpty() && loading ->
                Text("Загружаем чаты…", color = muted, fontSize = 15.sp)
            chats.isEmpty() ->
                Text("Пока нет чатов, куда можно отправить", color = muted, fontSize = 15.sp)
            else ->
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying rows by id keeps each row's identity when the list reorders.
                    // LazyColumn requires unique keys, so two chats with the same id would throw.
                    items(chats, key = { it.id }) { dm ->
                        val title = shareChatTitle(dm, meId)
                        // When meId is null every member passes the filter, so the first member
                        // supplies the avatar.
                        val avatarUser = dm.members.firstOrNull { it.id != meId }
                        // The chat's avatarUrl is used when no other member exists or that
                        // member's resolved avatar is null.
                        val av = avatarUser?.resolvedAvatar() ?: dm.avatarUrl
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onPick(dm) }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(av, title, 48.dp, false, dm.id)
                            Text(
                                title,
                                color = textColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                modifier = Modifier.padding(start = 12.dp),
                            )
                        }
                    }
                }
        }
    }
}

/**
 * Group chats use their name, with a fixed fallback when it is blank. Direct chats use the trimmed
 * nick of the first other member whose nick is non-blank. For example, meId "a" with members a and
 * b (nick " Ann ") gives "Ann". Otherwise the chat name is used, or a fallback when that is blank.
 */
private fun shareChatTitle(dm: AuraDm, meId: String?): String =
    if (dm.isGroupChat) dm.name.ifBlank { "Группа" }
    else dm.members.firstOrNull { it.id != meId && !it.nick.isNullOrBlank() }?.nick?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: dm.name.ifBlank { "Чат" }
