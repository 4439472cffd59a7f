/*
 * Flips the shared appear flag to true when this effect runs.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.MutableState

internal suspend fun speedMenuAppearEffect(appear: MutableState<Boolean>) {
    appear.value = true
}
