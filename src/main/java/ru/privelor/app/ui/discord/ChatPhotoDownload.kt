/*
 * Saves one page of the photo viewer to the gallery on the IO dispatcher, then clears the caller's
 * downloading flag and shows a short toast for success or failure.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadChatPhoto(
    context: Context,
    pageUrl: String,
    state: ChatPhotoViewerState,
    page: Int,
    downloading: MutableState<Boolean>,
) {
    val ok = withContext(Dispatchers.IO) { saveChatPhotoToGallery(context, pageUrl, state, page) }
    // Cleared after the save returns, whatever its outcome.
    downloading.value = false
    val msg = if (ok) "Сохранено в галерею" else "Не удалось скачать"
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
