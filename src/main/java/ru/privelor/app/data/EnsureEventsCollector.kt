/*
 * Passes each JSON event collected from a flow straight to the controller's event handler,
 * suspending until it returns.
 */
package ru.privelor.app.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class EnsureEventsCollector(private val controller: DiscordController) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        controller.handleEvent(value)
    }
}
