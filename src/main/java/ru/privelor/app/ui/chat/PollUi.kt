/*
 * Waits 40 ms, then animates scrolling to maxValue as read then.
 */
package ru.privelor.app.ui.chat

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

internal suspend fun scrollToEnd(scroll: ScrollState) {
    delay(40)
    scroll.animateScrollTo(scroll.maxValue)
}
