/*
 * Keeps two composable slot lambdas for the create-group screen as fields of a singleton, so every
 * caller gets the same instance: a back icon in the text colour and a hint line.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.ui.discord.ChatBackIcon

object TelegramCreateGroupSlots {
    internal val backIcon: @Composable () -> Unit = {
        ChatBackIcon(tint = TelegramColors.Text)
    }

    /**
     * Must run with an AnimatedVisibilityScope receiver, as AnimatedVisibility content provides;
     * the hint about adding members later fills the width, centred, in muted 13 sp text.
     */
    internal val addMembersLaterHint: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(
            text = "Позже можно добавить участников в чате группы",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            color = TelegramColors.Muted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
