/*
 * Binds one media item to a two-argument preview callback, so the cell supplies only its layout
 * coordinates and the item's uri is added.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.ui.layout.LayoutCoordinates

internal class PhotoGridPreviewHandler(
    private val preview: (Uri, LayoutCoordinates) -> Unit,
    private val item: GalleryMedia,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) = preview(item.uri, coordinates)
}
