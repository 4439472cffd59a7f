/*
 * Scrolls the grid back to item 0 at offset 0, and any exception from scrollToItem is dropped.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollGridToStartSecond(gridState: LazyGridState) {
    runCatching { gridState.scrollToItem(0, 0) }
}
