/*
 * Jumps the grid to its first item with zero offset, and discards any exception the scroll throws.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollGridToStart(gridState: LazyGridState) {
    runCatching { gridState.scrollToItem(0, 0) }
}
