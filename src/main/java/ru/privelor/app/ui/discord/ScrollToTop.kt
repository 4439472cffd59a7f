/*
 * Jumps the list to its first item at zero offset, without animation.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.scrollToItem(0, scrollOffset = 0)
}
