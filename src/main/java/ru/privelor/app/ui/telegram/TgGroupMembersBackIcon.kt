package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import ru.privelor.app.ui.discord.ChatBackIcon

/**
 * Reuses the shared ChatBackIcon, tinted with TelegramColors.Text rather than taking a color.
 */
val TgGroupMembersBackIcon: @Composable () -> Unit = {
    ChatBackIcon(tint = TelegramColors.Text)
}
