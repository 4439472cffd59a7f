/*
 * Stops screen sharing after the system ends the media projection.
 */
package ru.privelor.app.data

internal fun VoiceCallManager.onScreenShareStopped() {
    stopScreenShare()
}
