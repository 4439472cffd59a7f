/*
 * Releases a voice-listen controller when its Compose disposable effect leaves composition.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.DisposableEffectResult

import ru.privelor.app.ui.chat.VoiceListenController
import ru.privelor.app.ui.chat.VoiceListenHub

class VoiceListenDisposable(
    private val voiceListen: VoiceListenController,
) : DisposableEffectResult {
    override fun dispose() {
        voiceListen.release()
        // Clears the shared hub only if it still holds this instance, so a newer registered
        // controller stays in place.
        if (VoiceListenHub.controller === voiceListen) VoiceListenHub.controller = null
    }
}
