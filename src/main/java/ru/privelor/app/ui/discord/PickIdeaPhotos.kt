/*
 * Appends picked images to an idea's photo list as strings converted by uriToIdeaImageDataUrl,
 * capping the list at five and reporting failures through the error state.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val IDEA_MAX_PHOTOS = 5

internal suspend fun pickIdeaPhotos(
    photos: SnapshotStateList<String>,
    error: MutableState<String?>,
    uris: List<Uri>,
    context: Context,
) {
    // Example: with 3 photos held, remaining is 2, so of 4 picked URIs only the first 2 are read.
    val remaining = IDEA_MAX_PHOTOS - photos.size
    if (remaining <= 0) {
        error.value = "Можно прикрепить не больше 5 картинок"
        return
    }
    // Only as many picked images as still fit are read; unreadable ones are skipped.
    val added = withContext(Dispatchers.IO) {
        uris.take(remaining).mapNotNull { uriToIdeaImageDataUrl(context, it) }
    }
    if (added.isEmpty()) {
        error.value = "Не удалось прочитать картинку"
        return
    }
    photos.addAll(added)
    error.value = null
}
