package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Липкая шапка дат: показывается сразу, а скрывается через секунду.
 */
internal suspend fun stickyDateVisibility(
    visible: Boolean,
    stickyDateVisible: MutableState<Boolean>,
) {
    if (visible) {
        stickyDateVisible.value = true
    } else {
        // Hiding waits one second; if the calling coroutine is cancelled during the wait, the chip
        // stays visible.
        delay(1000)
        stickyDateVisible.value = false
    }
}
