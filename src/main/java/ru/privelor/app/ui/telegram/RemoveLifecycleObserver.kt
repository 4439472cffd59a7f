/*
 * Disposable effect result that detaches the given lifecycle observer from its owner when the
 * effect leaves composition or its keys change.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class RemoveLifecycleObserver(
    private val recordLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        recordLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
