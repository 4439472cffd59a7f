/*
 * Adapts a span function that takes a media item into the index-based span lookup a lazy grid
 * expects, reading the item at that index.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class PhotoGridSpanLookup(
    private val span: (LazyGridItemSpanScope, GalleryMedia) -> GridItemSpan,
    private val items: List<GalleryMedia>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
