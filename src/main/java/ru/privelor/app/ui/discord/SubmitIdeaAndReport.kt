/*
 * Submits an idea with its photos through the controller, then applies the result: it clears
 * sending, records any cooldown, and either shows the error inline or clears the form and shows a
 * toast.
 */
package ru.privelor.app.ui.discord

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.privelor.app.data.DiscordController
import ru.privelor.app.ui.IdeaFormSession

internal suspend fun submitIdeaAndReport(
  controller: DiscordController,
  t: String,
  b: String,
  form: IdeaFormSession,
  context: Context,
  category: IdeaFormSession,
  iface: IdeaFormSession,
  sending: MutableState<Boolean>,
  cooldownUntilMs: MutableLongState,
  error: MutableState<String?>,
  photos: SnapshotStateList<String>,
) {
  val cat = category.category
  // The interface field only applies to UI ideas
  val ifaceValue = if (cat == "ui") iface.iface else null
  val result = controller.submitIdea(t, b, cat, ifaceValue, photos.toList())
  sending.value = false
  // A zero or negative cooldown leaves the earlier value in place.
  if (result.cooldownUntilMs > 0L) {
    cooldownUntilMs.longValue = result.cooldownUntilMs
  }
  // The cooldown is recorded even when an error is also returned.
  if (result.error != null) {
    error.value = result.error
  } else {
    // The form is cleared only on success, so the input is kept after a failure.
    form.clearAfterSubmit()
    Toast.makeText(
      context,
      "Идея отправлена — спасибо!",
      Toast.LENGTH_SHORT,
    ).show()
  }
}
