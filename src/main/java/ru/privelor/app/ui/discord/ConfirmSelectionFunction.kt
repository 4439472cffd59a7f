/*
 * Wraps confirmSelection in a no-argument callback bound to the given pick callback, dismiss
 * callback and selection state.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.runtime.MutableState

internal fun confirmSelectionFunction(
    onPickUris: (List<Uri>) -> Unit,
    onDismiss: () -> Unit,
    selected: MutableState<List<Uri>>,
): () -> Unit = {
    confirmSelection(onPickUris, onDismiss, selected)
}
