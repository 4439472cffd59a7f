/*
 * Passes the given color to TgMenuReplyIcon, exactly as TgMessageActionsReplyIconFirst does.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val TgMessageActionsReplyIconSecond: @Composable (Color) -> Unit = { color ->
    TgMenuReplyIcon(color)
}
