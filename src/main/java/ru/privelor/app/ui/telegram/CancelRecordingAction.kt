/*
 * Captures all voice and video note recording state in a no-argument function object. When called,
 * it delegates to TelegramChatCancelRecording with the same ten values, in constructor order.
 */
package ru.privelor.app.ui.telegram

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.privelor.app.data.VoiceNoteRecorder
import ru.privelor.app.ui.chat.VideoNoteRecorder

internal class CancelRecordingAction(
    private val recordUi: TgRecordState,
    private val context: Context,
    private val voiceRecorder: VoiceNoteRecorder,
    private val voiceRecording: MutableState<Boolean>,
    private val onComposerActivity: (String?, Boolean) -> Unit,
    private val voicePaused: MutableState<Boolean>,
    private val voiceTimerLabel: MutableState<String>,
    private val voiceLevels: MutableState<List<Float>>,
    private val videoNoteRecorder: VideoNoteRecorder,
    private val videoNoteActive: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each call reuses the captured MutableState holders rather than snapshots, so any changes the
     * cancel routine makes to timer, levels, paused or active flags are visible to other readers
     * of those states.
     */
    override fun invoke() {
        TelegramChatCancelRecording(
            recordUi, context, voiceRecorder, voiceRecording, onComposerActivity, voicePaused, voiceTimerLabel, voiceLevels, videoNoteRecorder, videoNoteActive,
        )
    }
}
