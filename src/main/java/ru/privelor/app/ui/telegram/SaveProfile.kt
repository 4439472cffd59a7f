/*
 * Sends the nick, bio and pending avatar to the controller and toasts the result; a non-null
 * return is shown as the error text. The saving flag is only cleared here, so the caller must set
 * it.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.privelor.app.data.DiscordController

internal suspend fun saveProfile(
    controller: DiscordController,
    context: Context,
    nick: MutableState<String>,
    bio: MutableState<String>,
    pendingAvatar: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    val err =
        controller.saveUserSettings(
            nick.value,
            bio.value,
            pendingAvatar.value,
            null,
            false,
        )
    // Reset before branching, so both outcomes end the saving state.
    saving.value = false
    if (err != null) {
        Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
    } else {
        // Cleared only on success, so a failed save keeps the chosen avatar for a retry.
        pendingAvatar.value = null
        Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show()
    }
}
