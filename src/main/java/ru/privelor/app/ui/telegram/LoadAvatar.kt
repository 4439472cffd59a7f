/*
 * Reads a picked image URI into a JPEG data URL on the IO dispatcher. It stores the result as the
 * pending avatar, or toasts a read error.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privelor.app.ui.discord.uriToJpegDataUrl

internal suspend fun loadAvatar(
    context: Context,
    uri: Uri,
    pendingAvatar: MutableState<String?>,
) {
    val dataUrl = withContext(Dispatchers.IO) { uriToJpegDataUrl(context, uri) }
    // A null result leaves any earlier pending avatar unchanged.
    if (dataUrl == null) {
        Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
    } else {
        pendingAvatar.value = dataUrl
    }
}
