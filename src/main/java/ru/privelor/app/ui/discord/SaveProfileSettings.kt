/*
 * Saves the nick and bio through the controller, clears the saving flag, and on failure stores the
 * returned message in error and toasts it.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.privelor.app.data.DiscordController

internal suspend fun saveProfileSettings(
    controller: DiscordController,
    context: Context,
    nick: MutableState<String>,
    bio: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Returns an error message, or null on success.
    val msg = controller.saveUserSettings(
        nick.value,
        bio.value,
        null,
        null,
        false,
    )
    // Lowered on both outcomes; error is left unchanged on success.
    saving.value = false
    if (msg != null) {
        error.value = msg
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
