/*
 * Collects grid index values and asks for more media once an index comes near the end of the list.
 */
package ru.privelor.app.ui.discord

import kotlinx.coroutines.flow.FlowCollector

internal class PhotoGridLoadMoreCollector(
    private val gallery: List<GalleryMedia>,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 100 items the threshold is 80, so index 80 triggers and 79 does not. An empty list
        // never triggers, and each emission at or past the threshold calls onLoadMore again.
        if (gallery.isNotEmpty() && value >= gallery.size - 20) onLoadMore()
    }
}
