/*
 * Delegates cropping of the photo at url to cropChatPhotoRegion and returns its string or null.
 */
package ru.privelor.app.ui.discord

import android.content.Context

internal fun cropChatPhoto(
    context: Context,
    url: String,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
): String? = cropChatPhotoRegion(context, url, left, top, right, bottom)
