package ru.privelor.app.ui.telegram

import kotlinx.coroutines.delay

import ru.privelor.app.ui.chat.VoiceListenController

/**
 * isActive is read once per call, so false skips the loop entirely.
 */
internal suspend fun runVoiceListenTicks(voiceListen: VoiceListenController, isActive: Boolean) {
    // Ticks every 32 ms until the surrounding coroutine is cancelled.
    while (isActive) {
        voiceListen.tick()
        // Cancellation inside delay is the only thing that ends a running loop.
        delay(32)
    }
}
