/*
 * Mutable holder for the motion of an attach panel. heightPx and transY are snapshot state, so
 * their readers update on change. The other fields are plain values that nothing tracks.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

import kotlinx.coroutines.Job

internal class TgAttachMotion {
    var heightPx by mutableFloatStateOf(0f)
    var transY by mutableFloatStateOf(0f)

    var screenPx = 0f
    var halfPx = 0f
    var expandedPx = 0f

    /** -1 — исходная высота ещё не запомнена. */
    var originHeight = -1f
    var lifted = false
    var settled = false
    var settleJob: Job? = null
}
