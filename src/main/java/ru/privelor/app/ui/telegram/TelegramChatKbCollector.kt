/*
 * Converts each positive IME height in pixels to dp, clamps it to maxKb, and stores it in knownKb
 * only when it is above 160 dp.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.FlowCollector

internal class TelegramChatKbCollector(
    private val density: Density,
    private val maxKb: Float,
    private val knownKb: MutableState<Dp>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value <= 0) return
        val kb = with(density) { value.toDp() }.coerceIn(0.dp, maxKb.dp)
        // Otherwise the previous height stays; a clamped 100 dp, for example, is ignored.
        if (kb > 160.dp) knownKb.value = kb
    }
}
