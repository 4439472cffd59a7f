/*
 * Disposable effect result that cancels whichever of the two recorders is still active when the
 * effect is disposed.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.DisposableEffectResult
import ru.privelor.app.data.VoiceNoteRecorder
import ru.privelor.app.ui.chat.VideoNoteRecorder

internal class VoiceAndVideoNoteCleanup(
    private val voiceRecorder: VoiceNoteRecorder,
    private val videoNoteRecorder: VideoNoteRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        // Each recorder is checked separately, so both are cancelled if both are active, and an
        // idle one is left untouched.
        if (voiceRecorder.isRecording) voiceRecorder.cancel()
        if (videoNoteRecorder.active) videoNoteRecorder.cancel()
    }
}
