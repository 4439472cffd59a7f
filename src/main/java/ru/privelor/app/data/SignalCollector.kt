/*
 * Collects the socket event flow for the manager; emit returns only after handleSignal finishes,
 * so events are handled one at a time.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** Передаёт входящие сигналы в handleSignal. */
internal class SignalCollector(private val manager: VoiceCallManager) :
    FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        manager.handleSignal(value)
    }
}
