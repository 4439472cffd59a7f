/*
 * Saves the page's media to the gallery, as video when the viewer state marks it so.
 */
package ru.privelor.app.ui.discord

import android.content.Context

internal fun saveChatPhotoToGallery(
    context: Context,
    raw: String,
    state: ChatPhotoViewerState,
    page: Int,
): Boolean = saveChatMediaToGallery(context, raw, state.isVideoAt(page))
