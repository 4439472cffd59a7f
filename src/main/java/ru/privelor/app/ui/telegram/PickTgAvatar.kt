/*
 * Reads a picked image off the main thread as a JPEG data URL and stages it in pendingAvatar for a
 * later settings save.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privelor.app.ui.discord.uriToJpegDataUrl

suspend fun pickTgAvatar(
    context: Context,
    uri: Uri,
    pendingAvatar: MutableState<String?>,
) {
    val dataUrl = withContext(Dispatchers.IO) { uriToJpegDataUrl(context, uri) }
    // A null result leaves any previously staged avatar untouched.
    if (dataUrl == null) {
        Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
    } else {
        pendingAvatar.value = dataUrl
    }
}
