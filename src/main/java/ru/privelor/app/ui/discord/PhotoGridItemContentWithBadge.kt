/*
 * Renders one cell of the photo grid as a GalleryMediaCell with the badge turned on. It looks the
 * media up by index in items and passes along the selection list, the accent and the toggle
 * callback.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.LayoutCoordinates

internal class PhotoGridItemContentWithBadge(
    private val items: List<GalleryMedia>,
    private val selected: List<Uri>,
    private val accent: Long,
    private val onToggleUri: (Uri) -> Unit,
    private val onPreviewUri: ((Uri, LayoutCoordinates) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // items[i] throws when the grid asks for an index past the end, so the grid's item count
        // must match items.
        val media = items[i]
        // Differs from PhotoGridItemContentWithoutBadge by showMrowqaBadge = true; the
        // PhotoGridPreviewHandler is remembered per preview and media, and a null onPreviewUri
        // disables preview.
        GalleryMediaCell(
            media,
            selected,
            accent,
            onToggleUri,
            showMrowqaBadge = true,
            onPreview = onPreviewUri?.let { preview -> remember(preview, media) { PhotoGridPreviewHandler(preview, media) } },
        )
    }
}
