/*
 * Layout callback that stores a header's window Y coordinate under its index in a snapshot map,
 * overwriting any earlier value; HeaderWindowYDisposeEffect removes the entry.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow

internal class HeaderWindowYPositionCallback(
    private val headerWindowYs: SnapshotStateMap<Int, Float>,
    private val index: Int,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        headerWindowYs[index] = coords.positionInWindow().y
    }
}
