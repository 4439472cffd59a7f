/*
 * Updates the scrolledAway flag from pairs of scroll signals.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesListScrollCollector(
    private val scrolledAway: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (up, second) = value
        when {
            // If the first value is true, the flag becomes the opposite of the second. Otherwise a
            // true second value clears it, and two false values leave it unchanged.
            up -> scrolledAway.value = !second
            second -> scrolledAway.value = false
        }
    }
}
