package ru.privelor.app.ui.discord

import androidx.compose.runtime.DisposableEffectResult

/** Пустой результат эффекта: освобождать нечего. */
internal class EmptyDisposable : DisposableEffectResult {
    /**
     * This runs when the effect leaves composition or restarts, and does nothing.
     */
    override fun dispose() {}
}
