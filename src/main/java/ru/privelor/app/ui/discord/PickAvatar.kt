/*
 * Converts a picked image URI into a data URL on the IO dispatcher, then stages it in
 * pendingAvatar, or shows a toast if the conversion returned null.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun readAvatarDataUrl(context: Context, uri: Uri): String? =
  uriToJpegDataUrl(context, uri)

internal suspend fun pickAvatar(
  context: Context,
  uri: Uri,
  pendingAvatar: MutableState<String?>,
) {
  val dataUrl = withContext(Dispatchers.IO) {
    readAvatarDataUrl(context, uri)
  }
  if (dataUrl == null) {
    Toast.makeText(context, "Не удалось прочитать файл", Toast.LENGTH_SHORT).show()
  } else {
    // This is only staged; saveAppearanceSettings sends it later.
    pendingAvatar.value = dataUrl
  }
}
