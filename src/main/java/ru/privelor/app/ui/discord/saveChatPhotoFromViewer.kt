/*
 * Saves the photo shown on the viewer pager's current page by passing that page index, the viewer
 * state and the downloading flag to downloadChatPhoto.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

internal suspend fun saveChatPhotoFromViewer(
    pagerState: PagerState,
    context: Context,
    raw: String,
    state: ChatPhotoViewerState,
    downloading: MutableState<Boolean>,
) {
    val page = pagerState.currentPage
    downloadChatPhoto(context, raw, state, page, downloading)
}
