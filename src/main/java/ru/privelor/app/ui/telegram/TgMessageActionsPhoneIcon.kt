/*
 * Exposes TgMenuPhoneIcon as a composable lambda, passing the caller's color through unchanged.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val TgMessageActionsPhoneIcon: @Composable (Color) -> Unit = { color ->
    TgMenuPhoneIcon(color)
}
