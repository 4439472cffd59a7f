/*
 * Turns an idea photo's data URL into a preview bitmap through decodeIdeaPhotoPreview.
 */
package ru.privelor.app.ui.discord

import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun loadIdeaPhotoPreview(dataUrl: String, maxSidePx: Int): ImageBitmap? =
  decodeIdeaPhotoPreview(dataUrl, maxSidePx)
