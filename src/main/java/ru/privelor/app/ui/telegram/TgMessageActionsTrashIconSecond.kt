/*
 * Passes the given color to TgMenuTrashIcon, exactly as TgMessageActionsTrashIconFirst does.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val TgMessageActionsTrashIconSecond: @Composable (Color) -> Unit = { color ->
    TgMenuTrashIcon(color)
}
