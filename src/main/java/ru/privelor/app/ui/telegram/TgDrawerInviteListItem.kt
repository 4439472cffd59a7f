/*
 * Draws one lazy-list row that offers a user for adding to a group. The holder keeps the user list
 * and the callback. Content is called in a LazyItemScope with an index and shows the avatar, the
 * name (an ellipsis if blank) and a blue caption. Tapping anywhere in the row passes that user to
 * onInvite.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.data.AuraUser
import ru.privelor.app.ui.discord.Avatar

internal class TgDrawerInviteListItem(
    private val items: List<AuraUser>,
    private val onInvite: (AuraUser) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Reads items directly, so index must lie in 0 until items.size or this throws.
        val user = items[index]
        // Remembered so the source survives recomposition, and with indication = null a tap shows
        // no ripple.
        val source = remember { MutableInteractionSource() }
        // Keyed on onInvite and user, so the lambda is rebuilt only when one of them changes, for
        // example when this index now holds another user.
        val onClick = remember(onInvite, user) { { onInvite(user) } }
        Row(
            modifier = Modifier.fillMaxWidth().clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick
            ).padding(
                horizontal = 16.dp,
                vertical = 10.dp
            ),
            verticalAlignment = Alignment.CenterVertically
        ) { Avatar(user.resolvedAvatar(), user.nick, 44.dp, userId = user.id); Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) { Text(user.nick.ifBlank { "…" }, color = TelegramColors.Text, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("Добавить в группу", color = TelegramColors.Blue, fontSize = 13.sp, modifier = Modifier.padding(top = 2.dp)) } }
    }

}
