/*
 * Stacks the first child (media) above the second (caption) and fixes the caption to the media's
 * width. The reported size is the wider of the two widths and the sum of their heights.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal object MediaThenCaptionPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Min bounds are dropped so neither child is forced up to the parent's minimum size.
        val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val mediaPlaceable = measurables[0].measure(childConstraints)
        // The floor of 1 keeps a zero-width media from pinning the caption to width zero.
        val mediaWidth = mediaPlaceable.width.coerceAtLeast(1)
        // The caption is laid out at exactly the media's width.
        val captionPlaceable = measurables[1].measure(
            childConstraints.copy(
                minWidth = mediaWidth,
                maxWidth = mediaWidth,
            ),
        )
        return layout(
            maxOf(mediaPlaceable.width, captionPlaceable.width),
            mediaPlaceable.height + captionPlaceable.height,
        ) {
            mediaPlaceable.place(0, 0)
            captionPlaceable.place(0, mediaPlaceable.height)
        }
    }
}
