/*
 * Composable item body for a media grid that draws one GalleryMediaCell per index, with the shared
 * selection list, accent colour and toggle callback. A preview handler is attached only when a
 * preview callback exists.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.LayoutCoordinates

internal class PhotoGridItemContentWithoutBadge(
    private val items: List<GalleryMedia>,
    private val selected: List<Uri>,
    private val accent: Long,
    private val onToggleUri: (Uri) -> Unit,
    private val onPreviewUri: ((Uri, LayoutCoordinates) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // An index outside items throws, so the grid's item count must match this list.
        val media = items[i]
        GalleryMediaCell(
            media,
            selected,
            accent,
            onToggleUri,
            onPreview = onPreviewUri?.let { preview -> remember(preview, media) { PhotoGridPreviewHandler(preview, media) } },
        )
    }
}
