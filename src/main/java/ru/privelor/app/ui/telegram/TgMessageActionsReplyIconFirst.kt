/*
 * Passes the given color to TgMenuReplyIcon, exactly as TgMessageActionsReplyIconSecond does.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val TgMessageActionsReplyIconFirst: @Composable (Color) -> Unit = { color ->
    TgMenuReplyIcon(color)
}
