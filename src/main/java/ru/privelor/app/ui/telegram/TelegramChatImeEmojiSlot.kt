/*
 * Once the keyboard is visible, waits 140 ms and then hides the emoji slot unless the picker is
 * open or the IME is animating.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import ru.privelor.app.ui.chat.AuraImeTracker

internal suspend fun closeEmojiSlotWhenIdle(
    imeVisible: Boolean,
    imeTracker: AuraImeTracker,
    emojiPickerOpen: MutableState<Boolean>,
    emojiSlot: MutableState<Boolean>,
) {
    if (!imeVisible) return
    delay(140L)
    if (!emojiPickerOpen.value && emojiSlot.value && !imeTracker.animating) {
        emojiSlot.value = false
    }
}
