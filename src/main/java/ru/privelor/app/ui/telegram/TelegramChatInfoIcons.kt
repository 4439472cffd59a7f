/*
 * Holds one shared composable lambda that draws ProfileCloseIcon tinted with TelegramColors.Text.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import ru.privelor.app.ui.discord.ProfileCloseIcon

object TelegramChatInfoIcons {
    internal val closeIcon: @Composable () -> Unit = {
        ProfileCloseIcon(tint = TelegramColors.Text)
    }
}
