/*
 * Disposal hook that cancels the voice recorder if it is still recording when the effect leaves
 * composition.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.DisposableEffectResult
import ru.privelor.app.data.VoiceNoteRecorder

internal class VoiceRecorderDisposable(
    private val voiceRecorder: VoiceNoteRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        if (voiceRecorder.isRecording) {
            voiceRecorder.cancel()
        }
    }
}
