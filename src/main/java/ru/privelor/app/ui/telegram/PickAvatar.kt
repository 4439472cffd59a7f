/*
 * Reads a picked image into a JPEG data URL on the IO dispatcher while a busy flag is raised, then
 * stores the URL or shows a short toast if reading fails.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privelor.app.ui.discord.uriToJpegDataUrl

internal suspend fun pickAvatar(
    context: Context,
    pickingAvatar: MutableState<Boolean>,
    uri: Uri,
    avatarDataUrl: MutableState<String>,
) {
    pickingAvatar.value = true
    val dataUrl = withContext(Dispatchers.IO) { uriToJpegDataUrl(context, uri) }
    pickingAvatar.value = false
    if (dataUrl != null) avatarDataUrl.value = dataUrl
    else Toast.makeText(context, "Не удалось прочитать фото", Toast.LENGTH_SHORT).show()
}
