/*
 * Supplies white icon lambdas for a record button and a camera-flip control.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object TgRecordingIcons {
    /**
     * Typed as an AnimatedContentScope extension that takes the target Int, so it fits
     * AnimatedContent's content slot; the fixed 34 dp box keeps the size constant while the icons
     * swap.
     */
    internal val recordButtonIcon: @Composable AnimatedContentScope.(Int) -> Unit = { it: Int ->
        val color = Color.White
        Box(Modifier.size(34.dp), contentAlignment = Alignment.Center) {
            // 1: video note, 2: send, anything else: microphone
            when (it) {
                1 -> TgVideoNoteIcon(color)
                2 -> TgSendIcon(color)
                else -> TgComposerMicIcon(color)
            }
        }
    }

    internal val cameraFlipIcon: @Composable () -> Unit = {
        TgCameraFlipIcon(Color.White)
    }
}
