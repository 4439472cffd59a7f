/*
 * Object callable as a composable function, forwarding the tint to TgTabProfileIcon.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object TelegramAppProfileIconLambda {
    @Composable
    operator fun invoke(tint: Color) {
        TgTabProfileIcon(tint)
    }
}
