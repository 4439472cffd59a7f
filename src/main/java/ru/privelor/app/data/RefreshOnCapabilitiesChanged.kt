/*
 * Re-applies video send limits when the default network's capabilities change.
 */
package ru.privelor.app.data

internal fun VoiceCallManager.refreshOnCapabilitiesChanged() {
    refreshVideoSendParams()
}
