package ru.privelor.app.ui.discord

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveChatPhotoFromViewer(
    pagerState: PagerState,
    context: Context,
    raw: String,
    state: ChatPhotoViewerState,
    downloading: MutableState<Boolean>,
) {
    // Read the page before switching to IO, so a swipe during the save can't change which item
    // gets saved.
    val page = pagerState.currentPage
    val saved = withContext(Dispatchers.IO) {
        saveChatPhotoToGallery(context, raw, state, page)
    }
    // Cleared on success and failure alike.
    downloading.value = false
    Toast.makeText(
        context,
        if (saved) {
            "Сохранено в галерею"
        } else {
            "Не удалось скачать"
        },
        Toast.LENGTH_SHORT,
    ).show()
}
