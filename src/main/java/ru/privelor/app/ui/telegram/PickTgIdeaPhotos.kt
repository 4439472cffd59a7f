/*
 * Converts picked images to data URLs on the IO dispatcher, appends them to an idea's photo list
 * within the cap, and reports problems through error.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privelor.app.ui.discord.uriToIdeaImageDataUrl

suspend fun pickTgIdeaPhotos(
    photos: SnapshotStateList<String>,
    error: MutableState<String?>,
    uris: List<Uri>,
    context: Context,
) {
    // At most 5 photos per idea
    val room = 5 - photos.size
    if (room <= 0) {
        error.value = "Можно прикрепить не больше 5 картинок"
        return
    }
    val added = withContext(Dispatchers.IO) {
        // With 3 photos already, room is 2, so only the first 2 URIs are read, and any that cannot
        // be converted are dropped.
        uris.take(room).mapNotNull { uriToIdeaImageDataUrl(context, it) }
    }
    if (added.isEmpty()) {
        error.value = "Не удалось прочитать картинку"
    } else {
        photos.addAll(added)
        error.value = null
    }
}
