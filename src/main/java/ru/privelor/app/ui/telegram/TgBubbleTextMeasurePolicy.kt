/*
 * Measures two children, the text first and the time footer second, next to a separate
 * TextMeasurer layout of the same string. That layout's line count and last-line right edge decide
 * where the footer goes, and the footer is always placed in the bottom-right corner of the final
 * box.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import kotlin.math.ceil

/**
 * Lays out bubble text with its time footer: the footer shares the last text line when it fits,
 * widening the bubble up to the text width limit if needed, and otherwise goes on a new line below.
 */
internal class TgBubbleTextMeasurePolicy(
    private val defaultMaxTextPx: Int,
    private val textMeasurer: TextMeasurer,
    private val annotated: AnnotatedString,
    private val textStyle: TextStyle,
    private val timeGapPx: Int,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The footer is measured with no upper bound, so its own natural size drives the placement
        // choice.
        val metaMeas = measurables[1].measure(Constraints(minWidth = 0, minHeight = 0))

        // Width limit: the smaller of the parent's max width and the default, e.g. max 600 and
        // default 480 give 480, never negative.
        val maxTextPx = (
            if (constraints.hasBoundedWidth) {
                minOf(constraints.maxWidth, defaultMaxTextPx)
            } else {
                defaultMaxTextPx
            }
            ).coerceAtLeast(0)

        val textLayout =
            textMeasurer.measure(
                annotated,
                textStyle,
                constraints = Constraints(maxWidth = maxTextPx),
            )

        val textMeas =
            measurables[0].measure(
                Constraints(
                    minWidth = 0,
                    maxWidth = maxTextPx,
                    minHeight = 0,
                    maxHeight = constraints.maxHeight,
                ),
            )

        // Empty text still counts as one line, so lastLineIndex stays valid.
        val lineCount = textLayout.lineCount.coerceAtLeast(1)
        val lastLineIndex = lineCount - 1
        val lastLineRight = textLayout.getLineRight(lastLineIndex)

        // The text child and the measurer layout are measured separately, so the larger size of
        // the two is taken.
        var layoutW = maxOf(textMeas.width, textLayout.size.width)
        var layoutH = maxOf(textMeas.height, textLayout.size.height)

        val metaW = metaMeas.width
        val metaH = metaMeas.height
        val gap = timeGapPx

        // Single line: for text 200, gap 8 and footer 60 the total is 268; if that is within the
        // limit the footer sits beside the text, otherwise it goes below.
        if (lineCount <= 1) {
            val sameLineW = layoutW + gap + metaW
            if (sameLineW <= maxTextPx) {
                layoutH = maxOf(layoutH, metaH)
                layoutW = sameLineW
            } else {
                layoutW = layoutW.coerceAtMost(maxTextPx)
                layoutH += metaH
            }
        } else {
            // The half-pixel slack absorbs float rounding of the line edge.
            val sameLineFits =
                lastLineRight + gap + metaW <= layoutW + 0.5f
            if (sameLineFits) {
                // Time fits after the last text line within the current width — width unchanged.
            } else {
                val expandedFits =
                    lastLineRight + gap + metaW <= maxTextPx + 0.5f
                if (expandedFits) {
                    // Rounds the fractional edge up so the footer is not clipped.
                    val needed = ceil((lastLineRight + gap + metaW).toDouble()).toInt()
                    layoutW = maxOf(layoutW, needed).coerceAtMost(maxTextPx)
                } else {
                    layoutW = maxOf(layoutW, metaW).coerceAtMost(maxTextPx)
                    layoutH += metaH
                }
            }
        }

        val totalH = layoutH
        // Keeps the parent's minimum width, capped at the limit, but never narrower than the
        // footer.
        val packWide = maxOf(layoutW, constraints.minWidth).coerceAtMost(maxTextPx)
        val packW = packWide.coerceAtLeast(metaW)

        return layout(packW, totalH) {
            textMeas.placeRelative(0, 0)
            metaMeas.placeRelative(packW - metaW, totalH - metaH)
        }
    }
}
