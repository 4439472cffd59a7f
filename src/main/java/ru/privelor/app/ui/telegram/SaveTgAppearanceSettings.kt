/*
 * Saves appearance settings through the controller, keeping the current nick and bio and sending
 * the staged avatar and banner, then reports the outcome by toast.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.DiscordController

suspend fun saveTgAppearanceSettings(
    controller: DiscordController,
    me: AuraUser?,
    context: Context,
    pendingAvatar: MutableState<String?>,
    banner: MutableState<String?>,
    bannerDirty: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    val nick = me?.nick ?: ""
    val bio = me?.bio ?: ""
    val pendingAvatarValue = pendingAvatar.value
    val bannerUrl = banner.value
    val bannerMarkDirty = bannerDirty.value
    // Returns an error message, or null on success
    val error = controller.saveUserSettings(
        nick,
        bio,
        pendingAvatarValue,
        bannerUrl,
        bannerMarkDirty,
    )
    // The saving flag is reset on both outcomes, while the staged avatar and the banner dirty flag
    // are cleared only on success, so a failed save keeps them for a retry.
    saving.value = false
    if (error != null) Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
    else {
        pendingAvatar.value = null
        bannerDirty.value = false
        Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show()
    }
}
