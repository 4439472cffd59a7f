/*
 * Loads a poster for a local video as a Compose bitmap, or null when loading yields nothing.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun videoPosterLocalBitmap(context: Context, localUri: Uri): ImageBitmap? =
    loadLocalVideoBitmap(context, localUri)?.asImageBitmap()
