/*
 * Cleanup result for a Compose disposable effect: when disposed it removes the lifecycle observer
 * from its owner, so no further events reach it, and marks the picker closed.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class TgAppearanceDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val pickerOpenDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        pickerOpenDelegate.value = false
    }
}
