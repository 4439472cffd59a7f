/*
 * Lights a DM list row while pressed; after a completed release it stays lit 90 ms longer, while a
 * cancelled press clears it at once.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

/** Подсвечивает строку списка ЛС на время нажатия. */
internal suspend fun PressGestureScope.dmListItemPressFeedback(
    offset: Offset,
    lit: MutableState<Boolean>,
) {
    lit.value = true
    val sustained = tryAwaitRelease()
    if (sustained) {
        delay(90L)
    }
    lit.value = false
}
