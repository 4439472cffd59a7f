/*
 * Detects one tap on text, maps the release point to a character offset and opens the "AURA_URL"
 * annotation found there.
 */
package ru.privelor.app.ui.links

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/**
 * Одиночный тап по ссылке: по точке отпускания через [TextLayoutResult] ищется
 * аннотация "AURA_URL", и её значение передаётся в [onOpen].
 */
internal suspend fun AwaitPointerEventScope.handleLinkTap(
    layoutResult: TextLayoutResult?,
    annotated: AnnotatedString,
    onOpen: (String) -> Unit,
) {
    // Also tracks presses that other handlers have already consumed.
    val down = awaitFirstDown(requireUnconsumed = false)
    // A cancelled gesture or a missing layout ends the tap without opening anything.
    val up = waitForUpOrCancellation() ?: return
    val result = layoutResult ?: return
    val offset = result.getOffsetForPosition(up.position)
    val annotation = annotated
        .getStringAnnotations("AURA_URL", offset, offset)
        .firstOrNull() ?: return
    // Events are consumed only after a link is hit, so taps on plain text stay free for other
    // handlers.
    down.consume()
    up.consume()
    onOpen(annotation.item)
}
