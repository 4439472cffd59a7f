/*
 * Turns a grid index into a stable item key from the media item at that index.
 */
package ru.privelor.app.ui.discord

internal class PhotoGridKeyLookup(
    private val key: (GalleryMedia) -> Any,
    private val items: List<GalleryMedia>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
