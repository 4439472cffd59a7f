/*
 * Collects layout measurements and writes the computed lift to shortChatLiftPx, with applied
 * remembering the last value written.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableIntState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class TelegramChatShortLiftCollector(
    private val applied: Ref.IntRef,
    private val shortChatLiftPx: MutableIntState,
) : FlowCollector<IntArray> {
    override suspend fun emit(value: IntArray) {
        // A zero in value[0] forces the lift to 0.
        val target = if (value[0] == 0) {
            0
        } else {
            (value[1] - (value[3] - applied.element) - value[4] - value[2]).coerceAtLeast(0)
        }
        // Unchanged targets cause no state write.
        if (target == applied.element) return
        applied.element = target
        shortChatLiftPx.intValue = target
    }
}
