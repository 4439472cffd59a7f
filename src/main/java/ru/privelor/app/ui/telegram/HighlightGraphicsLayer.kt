/*
 * Graphics-layer block that sets alpha from the highlight state, read inside the layer block so
 * that a change redraws only the layer.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class HighlightGraphicsLayer(
    private val highlight: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = highlight.value
    }
}
