/*
 * Graphics-layer block that sets the row's alpha from rowAlpha each time the layer is drawn.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class RowAlphaGraphicsLayer(
    private val rowAlpha: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = rowAlpha.value
    }
}
