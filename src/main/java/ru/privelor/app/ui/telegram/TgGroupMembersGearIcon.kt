package ru.privelor.app.ui.telegram

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Color is fixed to TelegramColors.Text and size to 22.dp; callers cannot change either.
 */
val TgGroupMembersGearIcon: @Composable () -> Unit = {
    TgDrawerGearIcon(tint = TelegramColors.Text, modifier = Modifier.size(22.dp))
}
