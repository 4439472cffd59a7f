/*
 * Gives a local video's display aspect ratio, falling back to 1 (square).
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.net.Uri

internal suspend fun videoPosterRatio(context: Context, localUri: Uri): Float =
    videoDisplayAspect(context, localUri) ?: 1f
