/*
 * Detects one press-and-release on a link card and opens its URL; a cancelled gesture opens
 * nothing.
 */
package ru.privelor.app.ui.links

import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Одиночный тап по карточке — открываем ссылку. */
internal suspend fun AwaitPointerEventScope.awaitAuraLinkPreviewTap(
    context: Context,
    preview: MutableState<AuraLinkPreview>,
) {
    val down = awaitFirstDown()
    down.consume()
    // Null means cancelled, such as the pointer leaving the card or another handler consuming it.
    val up = waitForUpOrCancellation()
    if (up != null) {
        up.consume()
        openAuraUrl(context, preview.value.url)
    }
}
