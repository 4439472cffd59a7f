/*
 * Scrolls the scope by an integer delta, converted to float.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.gestures.ScrollScope

internal suspend fun tgChatHistoryPagerScroll(scope: ScrollScope, delta: Int) {
    scope.scrollBy(delta.toFloat())
}
