package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import ru.privelor.app.ui.discord.ProfileCloseIcon

object `ComposableSingletons$TelegramChatInfoScreenKt` {
    /**
     * This lambda captures nothing, so one instance is reused on every recomposition instead of
     * being built again.
     */
    internal val `lambda$1780808930`: @Composable () -> Unit = {
        ProfileCloseIcon(tint = TelegramColors.Text)
    }
}
