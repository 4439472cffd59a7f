package ru.privelor.app.ui.telegram

import androidx.compose.runtime.State

/**
 * A pending open request always blocks onHidden; alpha at or below 0.02 counts as faded.
 */
internal suspend fun speedMenuHideEffect(
    openRequest: Boolean,
    onHidden: () -> Unit,
    scrim: State<Float>,
    menuAlpha: State<Float>,
) {
    // Report hidden only once both the scrim and the menu have faded out
    if (!openRequest && scrim.value <= 0.02f && menuAlpha.value <= 0.02f) {
        onHidden()
    }
}
