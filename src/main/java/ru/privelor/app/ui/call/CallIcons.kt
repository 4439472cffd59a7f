package ru.privelor.app.ui.call

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate

// Plain placeholder glyphs of the call screen, drawn from strokes on a unit grid.

private fun DrawScope.line(color: Color, x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
    color,
    Offset(x1 * size.width, y1 * size.height),
    Offset(x2 * size.width, y2 * size.height),
    strokeWidth = size.minDimension / 10f,
    cap = StrokeCap.Round,
)

@Composable
fun CallChevronDownIcon(color: Color, modifier: Modifier = Modifier) = Canvas(modifier) {
    line(color, 0.2f, 0.35f, 0.5f, 0.65f)
    line(color, 0.5f, 0.65f, 0.8f, 0.35f)
}

@Composable
fun CallCollapseIcon(color: Color, modifier: Modifier = Modifier) = Canvas(modifier) {
    line(color, 0.15f, 0.85f, 0.45f, 0.55f)
    line(color, 0.25f, 0.55f, 0.45f, 0.55f)
    line(color, 0.45f, 0.55f, 0.45f, 0.75f)
    line(color, 0.85f, 0.15f, 0.55f, 0.45f)
}

/** A handset; [hangUp] lays it down, as on a red button. */
@Composable
fun CallPhoneIcon(color: Color, modifier: Modifier = Modifier, hangUp: Boolean = false) = Canvas(modifier) {
    rotate(if (hangUp) 135f else 0f) {
        val w = size.width
        drawRoundRect(color, Offset(w * 0.3f, w * 0.1f), Size(w * 0.4f, w * 0.8f), CornerRadius(w * 0.15f), style = Stroke(w / 10f))
        line(color, 0.42f, 0.2f, 0.58f, 0.2f)
    }
}

@Composable
fun CallSwitchCameraIcon(color: Color, modifier: Modifier = Modifier) = Canvas(modifier) {
    val w = size.width
    drawRoundRect(color, Offset(w * 0.1f, w * 0.28f), Size(w * 0.8f, w * 0.54f), CornerRadius(w * 0.1f), style = Stroke(w / 12f))
    drawArc(color, 200f, 280f, false, Offset(w * 0.35f, w * 0.4f), Size(w * 0.3f, w * 0.3f), style = Stroke(w / 12f))
}

@Composable
fun CallMoreIcon(color: Color, modifier: Modifier = Modifier) = Canvas(modifier) {
    listOf(0.2f, 0.5f, 0.8f).forEach { drawCircle(color, size.minDimension / 10f, Offset(it * size.width, size.height / 2)) }
}

@Composable
fun CallCloseIcon(color: Color, modifier: Modifier = Modifier) = Canvas(modifier) {
    line(color, 0.25f, 0.25f, 0.75f, 0.75f)
    line(color, 0.75f, 0.25f, 0.25f, 0.75f)
}
