/*
 * Holds Compose state for recording, so composition reading mode, phase, drag or tip recomposes
 * when they change.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Состояние записи. */
class TgRecordState(initialMode: TgRecordMode) {
    // --- режим/фаза записи ---
    var mode by mutableStateOf(initialMode)
    var phase by mutableStateOf(TgRecordPhase.Idle)
    /**
     * Starts equal to mode but is stored and set separately.
     */
    var kind by mutableStateOf(initialMode)

    /** true — идёт запись (любая фаза, кроме Idle). */
    val recording: Boolean get() = phase != TgRecordPhase.Idle

    /**
     * Drag offsets start at zero.
     */
    var dragX by mutableFloatStateOf(0f)
    var dragY by mutableFloatStateOf(0f)
    var tip by mutableStateOf<String?>(null)
    /**
     * An increment here is observed even when tip is set to the same text, since an equal value
     * does not notify readers.
     */
    var tipNonce by mutableIntStateOf(0)
}
