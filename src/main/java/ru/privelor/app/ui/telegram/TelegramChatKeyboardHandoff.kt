/*
 * Handles one (IME visible, height) pair. After the IME has been seen, a hidden IME with a height
 * above 120 dp or below 80 dp resets kbHandoff to zero after a delay.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun keyboardHandoff(
    pair: Pair<Boolean, Dp>,
    seenIme: Ref.BooleanRef,
    kbHandoff: MutableState<Dp>,
    emojiPickerOpen: MutableState<Boolean>,
    emojiSlot: MutableState<Boolean>,
) {
    val (imeVisible, imeHeight) = pair
    // seenIme lives across calls, so nothing resets before the keyboard first appears.
    if (imeVisible || imeHeight > 80.dp) seenIme.element = true
    if (seenIme.element && !imeVisible && imeHeight > 120.dp) {
        delay(140L)
        kbHandoff.value = 0.dp
        if (!emojiPickerOpen.value) emojiSlot.value = false
    } else if (seenIme.element && !imeVisible && imeHeight < 80.dp) {
        delay(180L)
        kbHandoff.value = 0.dp
    }
}
