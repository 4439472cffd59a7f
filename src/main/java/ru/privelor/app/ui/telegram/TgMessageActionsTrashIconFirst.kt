/*
 * Passes the given color to TgMenuTrashIcon, exactly as TgMessageActionsTrashIconSecond does.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val TgMessageActionsTrashIconFirst: @Composable (Color) -> Unit = { color ->
    TgMenuTrashIcon(color)
}
