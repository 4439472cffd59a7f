/*
 * Delegates to loadGalleryMedia and returns its whole result in one call.
 */
package ru.privelor.app.ui.discord

import android.content.Context

internal suspend fun loadMoreGalleryUntilFull(context: Context): List<GalleryMedia> {
    return loadGalleryMedia(context)
}
