/*
 * Clears the caption-emoji and discard-confirm flags when the selected URI list is empty.
 */
package ru.privelor.app.ui.discord

import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun clearCaptionOnEmptySelection(
    selected: MutableState<List<Uri>>,
    captionEmoji: MutableState<Boolean>,
    discardConfirm: MutableState<Boolean>
) {
    // A non-empty selection leaves both flags untouched.
    if (selected.value.isEmpty()) {
        captionEmoji.value = false
        discardConfirm.value = false
    }
}
