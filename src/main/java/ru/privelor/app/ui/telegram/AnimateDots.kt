package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// В режиме статуса число точек идёт по кругу 1 → 2 → 3 раз в 450 мс; иначе остаётся одна.

internal suspend fun animateDots(statusMode: Boolean, dotCount: MutableIntState) {
    if (!statusMode) {
        setDotCount(dotCount, 1)
    } else {
        // The first change comes only after 450 ms, so the starting count stays visible.
        delay(450)
        // Loops until the coroutine is cancelled, which delay detects.
        while (true) {
            setDotCount(
                dotCount,
                if (readDotCount(dotCount) >= 3) 1 else readDotCount(dotCount) + 1,
            )
            delay(450)
        }
    }
}
