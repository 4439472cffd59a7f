/*
 * Wraps dragTgSheet as a Float-to-Float function over a fixed motion object and dismiss flag.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState

/** Проход до [dragTgSheet]. */
internal class DragTgSheetNow(
    private val tgMotion: TgAttachMotion,
    private val dismissEnabled: MutableState<Boolean>
) : (Float) -> Float {
    override fun invoke(dy: Float): Float {
        // Returns whatever dragTgSheet reports for the delta dy.
        return dragTgSheet(tgMotion, dismissEnabled, dy)
    }
}
