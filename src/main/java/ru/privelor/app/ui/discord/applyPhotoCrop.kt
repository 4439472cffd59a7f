/*
 * Crops a chat photo on the IO dispatcher, then clears the busy flag and either hands the cropped
 * string to onConfirm or shows a short toast.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyPhotoCrop(
    context: Context,
    url: String,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    applying: MutableState<Boolean>,
    onConfirm: (String) -> Unit,
) {
    // Only the crop leaves the caller's context; the state update and toast below run back on it.
    val cropped = withContext(Dispatchers.IO) {
        cropChatPhoto(context, url, left, top, right, bottom)
    }
    // Cleared before branching, so success and failure both reset the flag.
    applying.value = false
    if (cropped != null && cropped.isNotBlank()) {
        onConfirm(cropped)
    } else {
        Toast.makeText(context, "Не удалось обрезать", Toast.LENGTH_SHORT).show()
    }
}
