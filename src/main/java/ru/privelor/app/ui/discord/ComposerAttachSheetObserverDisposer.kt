/*
 * A disposable-effect result that detaches one lifecycle observer from its owner's lifecycle when
 * the effect is disposed.
 */
package ru.privelor.app.ui.discord

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ComposerAttachSheetObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
