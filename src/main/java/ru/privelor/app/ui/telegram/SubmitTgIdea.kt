/*
 * Submits an idea with its category, optional interface section and photos, then applies the
 * result to the sending, cooldown and error states, clearing the form and calling onDone on
 * success.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.privelor.app.data.DiscordController
import ru.privelor.app.ui.IdeaFormSession

suspend fun submitTgIdea(
    controller: DiscordController,
    title: String,
    body: String,
    photos: SnapshotStateList<String>,
    form: IdeaFormSession,
    context: Context,
    onDone: () -> Unit,
    categoryDelegate: IdeaFormSession,
    ifaceDelegate: IdeaFormSession,
    sending: MutableState<Boolean>,
    cooldownUntilMs: MutableLongState,
    error: MutableState<String?>,
) {
    val ideaCategory = categoryDelegate.category
    // The interface section is only sent for UI ideas
    val ideaInterface = if (categoryDelegate.category == "ui") ifaceDelegate.iface else null
    // A copy is sent so that edits to the photo list during the request don't reach it.
    val photosSnapshot = photos.toList()
    val r = controller.submitIdea(title, body, ideaCategory, ideaInterface, photosSnapshot)
    sending.value = false
    // A zero cooldown keeps any earlier one, and a positive one is stored even when an error comes
    // back.
    if (r.cooldownUntilMs > 0L) {
        cooldownUntilMs.longValue = r.cooldownUntilMs
    }
    if (r.error != null) {
        error.value = r.error
    } else {
        form.clearAfterSubmit()
        Toast.makeText(context, "Идея отправлена — спасибо!", Toast.LENGTH_SHORT).show()
        onDone()
    }
}
