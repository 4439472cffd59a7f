/*
 * Adapts a DM long-press handler to a three-argument callback by fixing the conversation, so each
 * row carries its own.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.ui.geometry.Rect
import ru.privelor.app.data.AuraDm

internal class DmLongPressAction(
    private val onDmLongPress: (AuraDm, Float, Float, Rect) -> Unit,
    private val dm: AuraDm,
) : (Float, Float, Rect) -> Unit {
    /**
     * Press coordinates and bounds are forwarded unchanged.
     */
    override fun invoke(px: Float, py: Float, bounds: Rect) {
        onDmLongPress(dm, px, py, bounds)
    }
}
