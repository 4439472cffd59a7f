/*
 * Re-applies video send limits after the default network is lost.
 */
package ru.privelor.app.data

internal fun VoiceCallManager.refreshOnLost() {
    refreshVideoSendParams()
}
