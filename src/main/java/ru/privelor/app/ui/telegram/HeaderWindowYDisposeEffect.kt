/*
 * Disposable-effect body that removes this index's entry from the shared map of header window Y
 * positions.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class HeaderWindowYDisposeEffect(
    private val headerWindowYs: SnapshotStateMap<Int, Float>,
    private val index: Int,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Nothing runs on entry; the returned result only undoes the entry written by
     * HeaderWindowYPositionCallback, when the effect leaves composition or restarts.
     */
    override fun invoke(disposableScope: DisposableEffectScope): DisposableEffectResult =
        object : DisposableEffectResult {
            override fun dispose() {
                headerWindowYs.remove(index)
            }
        }
}
