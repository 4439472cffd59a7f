package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Пока лист виден, каждые 8 с повторяет сигнал активности для текущей вкладки; при отмене шлёт false.
internal suspend fun attachActivityPing(
    visible: Boolean,
    onAttachActivity: (String, Boolean) -> Unit,
    tab: MutableState<AttachTab>,
) {
    // A hidden sheet or any tab other than Photo, Gif or Audio sends nothing and returns at once.
    val type = when {
        !visible -> null
        tab.value == AttachTab.Photo -> "photo"
        tab.value == AttachTab.Gif -> "gif"
        tab.value == AttachTab.Audio -> "audio"
        else -> null
    } ?: return
    onAttachActivity(type, true)
    try {
        while (true) {
            delay(8_000)
            onAttachActivity(type, true)
        }
    } finally {
        // This also runs on cancellation, so the final false always carries the same type as the
        // first true.
        onAttachActivity(type, false)
    }
}
