/*
 * Graphics-layer block for a day chip: alpha is 0 when hideChip is true, otherwise the current
 * dayDim value.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DayChipGraphicsLayer(
    private val hideChip: Boolean,
    private val dayDim: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = if (hideChip) 0f else dayDim.value
    }
}
