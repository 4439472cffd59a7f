/*
 * Suspends until the next pointer event in the Initial pass, so this handler sees it before any
 * descendant handlers.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.nextPointerEvent(): PointerEvent =
    awaitPointerEvent(PointerEventPass.Initial)
