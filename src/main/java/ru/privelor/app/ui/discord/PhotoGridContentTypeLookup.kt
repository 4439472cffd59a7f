/*
 * Turns a lazy-grid index into a content type by applying the given function to the media item at
 * that index.
 */
package ru.privelor.app.ui.discord

internal class PhotoGridContentTypeLookup(
    private val contentType: (GalleryMedia) -> Any?,
    private val items: List<GalleryMedia>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
