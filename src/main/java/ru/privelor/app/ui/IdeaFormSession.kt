/*
 * Wraps caller-owned Compose state for an idea form: fields read and write through it, snapshot
 * copies them into an IdeaFormDraft, and submit resets them.
 */
package ru.privelor.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.privelor.app.data.IdeaFormDraft
import ru.privelor.app.data.IdeaFormDraftStore

class IdeaFormSession(
    categoryState: MutableState<String>,
    ifaceState: MutableState<String>,
    titleState: MutableState<String>,
    bodyState: MutableState<String>,
    val photos: SnapshotStateList<String>,
    private val submitted: MutableState<Boolean>,
    private val appContext: Context,
) {
    /**
     * Property delegation forwards each get and set to the passed MutableState, so assignments
     * here update the caller's state.
     */
    var category by categoryState
    var iface by ifaceState
    var title by titleState
    var body by bodyState

    fun snapshot(): IdeaFormDraft =
        IdeaFormDraft(
            category = category,
            iface = iface,
            title = title,
            body = body,
            photos = photos.toList(),
        )

    /**
     * Only title, body and photos are cleared; category and iface stay for the next idea.
     */
    fun clearAfterSubmit() {
        submitted.value = true
        IdeaFormDraftStore.clear(appContext)
        title = ""
        body = ""
        photos.clear()
    }
}
