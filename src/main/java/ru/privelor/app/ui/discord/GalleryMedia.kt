package ru.privelor.app.ui.discord

import android.net.Uri

// Элемент сетки галереи: изображение или видео.
internal data class GalleryMedia(
    val uri: Uri,
    val isVideo: Boolean,
    val durationMs: Long = 0L,
    /** Ключ сортировки. */
    val sortAt: Long = 0L,
)
