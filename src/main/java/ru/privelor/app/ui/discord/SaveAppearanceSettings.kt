/*
 * Saves the user's appearance through the controller, sending the current nick and bio together
 * with the pending avatar and banner, then updates the UI state from the returned error.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.privelor.app.data.AuraUser
import ru.privelor.app.data.DiscordController

internal suspend fun saveAppearanceSettings(
  controller: DiscordController,
  me: AuraUser?,
  context: Context,
  pendingAvatar: MutableState<String?>,
  banner: MutableState<String>,
  bannerDirty: MutableState<Boolean>,
  saving: MutableState<Boolean>,
) {
  // With no user, empty strings are sent for nick and bio.
  val err = controller.saveUserSettings(
    me?.nick ?: "",
    me?.bio ?: "",
    pendingAvatar.value,
    banner.value,
    bannerDirty.value,
  )
  // saving is cleared on both success and error.
  saving.value = false
  if (err != null) {
    Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
  } else {
    // On error the pending values stay set, so a retry sends them again.
    pendingAvatar.value = null
    bannerDirty.value = false
  }
}
