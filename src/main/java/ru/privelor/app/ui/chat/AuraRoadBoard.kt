package ru.privelor.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Глобальный флаг planned в снапшот-состоянии Compose. */
object AuraRoadBoard {
    /**
     * Compose readers of this flag are recomposed when it changes.
     */
    var planned by mutableStateOf(false)
}
