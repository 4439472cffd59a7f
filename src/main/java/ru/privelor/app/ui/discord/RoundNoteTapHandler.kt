/*
 * Event handler for pointerInput that turns each tap on a round note into an onToggle call, for as
 * long as the input coroutine runs.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Тап вызывает [onToggle]. */
internal class RoundNoteTapHandler(
    private val onToggle: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onToggle() })
    }
}
