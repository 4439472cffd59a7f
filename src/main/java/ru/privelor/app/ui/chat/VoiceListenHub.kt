/*
 * Keeps the active controller in Compose state, so composables recompose when it is replaced.
 */
package ru.privelor.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Глобально доступный текущий контроллер прослушивания голосовых. */
internal object VoiceListenHub {
    var controller by mutableStateOf<VoiceListenController?>(null)
}
