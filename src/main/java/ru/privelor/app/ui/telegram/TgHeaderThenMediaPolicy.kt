/*
 * Measures the media first, then measures the header at exactly the media's width. The header is
 * placed above the media in a box of that width and their combined height.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/** Источник в [measurables]: [0]=шапка, [1]=медиа; ширина шапки подгоняется под ширину медиа. */
internal object TgHeaderThenMediaPolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Zero minimums let each child take its own natural size rather than the parent's minimum.
        val childC = constraints.copy(minWidth = 0, minHeight = 0)
        val media = measurables[1].measure(childC)
        // For example, media measured 0 wide still gives the header and the layout a width of 1.
        val w = media.width.coerceAtLeast(1)
        val header = measurables[0].measure(childC.copy(minWidth = w, maxWidth = w))
        val h = header.height + media.height
        return layout(w, h) {
            header.place(0, 0)
            media.place(0, header.height)
        }
    }
}
