/*
 * Adapts a per-item span function to the index-based span lambda of a lazy grid: it looks up
 * items[index] and passes that item with the span scope to span.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import ru.privelor.app.data.AuraEmojiItem

internal class GridItemSpanProvider(
    private val span: (LazyGridItemSpanScope, AuraEmojiItem) -> GridItemSpan,
    private val items: List<AuraEmojiItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
