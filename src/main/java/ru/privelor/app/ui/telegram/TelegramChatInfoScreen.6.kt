package ru.privelor.app.ui.telegram

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Draws the icon for each shared-content kind onto a canvas.
private fun drawTgSharedKindIcon(kind: TgSharedKind, canvas: DrawScope) {
    val blue = TelegramColors.Blue
    // Coordinates are fixed dp offsets from the canvas origin, not scaled to the canvas size.
    with(canvas) {
        when (kind) {
            TgSharedKind.File -> {
                val path = Path().apply {
                    moveTo(6.dp.toPx(), 2.dp.toPx())
                    lineTo(13.dp.toPx(), 2.dp.toPx())
                    lineTo(18.dp.toPx(), 7.dp.toPx())
                    lineTo(18.dp.toPx(), 20.dp.toPx())
                    lineTo(6.dp.toPx(), 20.dp.toPx())
                    close()
                }
                drawPath(path, blue, style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))
                // These two strokes draw the folded corner by joining the path's cut points (13,
                // 2) and (18, 7) through (13, 7).
                drawLine(blue, Offset(13.dp.toPx(), 2.dp.toPx()), Offset(13.dp.toPx(), 7.dp.toPx()), 1.6.dp.toPx())
                drawLine(blue, Offset(13.dp.toPx(), 7.dp.toPx()), Offset(18.dp.toPx(), 7.dp.toPx()), 1.6.dp.toPx())
            }
            TgSharedKind.Link -> {
                drawCircle(blue, 4.dp.toPx(), Offset(8.dp.toPx(), 14.dp.toPx()), style = Stroke(width = 1.6.dp.toPx()))
                drawCircle(blue, 4.dp.toPx(), Offset(14.dp.toPx(), 8.dp.toPx()), style = Stroke(width = 1.6.dp.toPx()))
                // The centres are about 8.49dp apart and the radii sum to 8dp, so the rings don't
                // touch; this short segment, centred on their midpoint (11, 11), bridges the gap.
                drawLine(blue, Offset(10.5.dp.toPx(), 11.5.dp.toPx()), Offset(11.5.dp.toPx(), 10.5.dp.toPx()), 1.6.dp.toPx(), cap = StrokeCap.Round)
            }
            TgSharedKind.Music -> {
                drawCircle(blue, 2.4.dp.toPx(), Offset(7.dp.toPx(), 16.dp.toPx()))
                drawCircle(blue, 2.4.dp.toPx(), Offset(15.dp.toPx(), 14.dp.toPx()))
                // Each stem sits at the head's centre x plus its 2.4dp radius (7 + 2.4 = 9.4, 15 +
                // 2.4 = 17.4), so it rises from the head's right edge.
                drawLine(blue, Offset(9.4.dp.toPx(), 16.dp.toPx()), Offset(9.4.dp.toPx(), 6.dp.toPx()), 1.6.dp.toPx(), cap = StrokeCap.Round)
                drawLine(blue, Offset(17.4.dp.toPx(), 14.dp.toPx()), Offset(17.4.dp.toPx(), 4.dp.toPx()), 1.6.dp.toPx(), cap = StrokeCap.Round)
                drawLine(blue, Offset(9.4.dp.toPx(), 6.dp.toPx()), Offset(17.4.dp.toPx(), 4.dp.toPx()), 1.6.dp.toPx(), cap = StrokeCap.Round)
            }
            TgSharedKind.Voice -> {
                // A 3dp corner radius is half the 6dp width, which makes the capsule's ends fully
                // round.
                drawRoundRect(blue, Offset(8.dp.toPx(), 3.dp.toPx()), Size(6.dp.toPx(), 10.dp.toPx()), CornerRadius(3.dp.toPx(), 3.dp.toPx()), style = Stroke(width = 1.6.dp.toPx()))
                drawArc(blue, 200f, 140f, false, Offset(4.dp.toPx(), 8.dp.toPx()), Size(14.dp.toPx(), 10.dp.toPx()), style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round))
                // x = 11dp is the centre of both the capsule (8 + 6/2) and the arc's oval (4 +
                // 14/2).
                drawLine(blue, Offset(11.dp.toPx(), 18.dp.toPx()), Offset(11.dp.toPx(), 20.dp.toPx()), 1.6.dp.toPx(), cap = StrokeCap.Round)
            }
        }
    }
}
