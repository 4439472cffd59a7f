/*
 * Runs resetGallery with the given gallery state only when the picker is visible and the resume
 * epoch is positive.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun resetGalleryOnMediaPicker(
    visible: Boolean,
    resumeEpoch: Int,
    context: Context,
    permissionOk: MutableState<Boolean>,
    videoOk: MutableState<Boolean>,
    gallery: MutableState<List<GalleryMedia>>,
    galleryHasMore: MutableState<Boolean>,
    galleryLoading: MutableState<Boolean>,
    scope: CoroutineScope
) {
    // A hidden picker, or an epoch of zero or below, returns without touching any gallery state.
    if (!visible || resumeEpoch <= 0) return
    resetGallery(context, permissionOk, videoOk, gallery, galleryHasMore, galleryLoading, scope)
}
