/*
 * Renders one channel search hit as a result row with the channel avatar, and tapping the row
 * calls onOpen with it.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.privelor.app.data.AuraChannelHit

internal class TgChannelsSearchItemContent(
    private val items: List<AuraChannelHit>,
    private val onOpen: (AuraChannelHit) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val s = items[index]
        // Official hits get a fixed label, and others show the server name or a generic label.
        val sub = when {
            s.isOfficial -> "Официальная группа Aura"
            else -> s.serverName ?: "Группа"
        }
        TgSearchResultRow(
            s.name,
            sub,
            { onOpen(s) },
            TelegramIcons.channelAvatar,
        )
    }
}
