/*
 * Draws an animated clock icon for an outgoing message that is still being sent. An infinite
 * transition produces the hand angle, and a Canvas draws a circle outline with a line that rotates
 * by that angle.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

/**
 * «Отправляется» в исходящих — тонкие часы, стрелка которых равномерно
 * обходит круг.
 */
@Composable
fun PendingSendIcon(tint: Color, modifier: Modifier = Modifier) {
    val infinite = rememberInfiniteTransition(label = "outbox-clock")
    // The angle is read by delegation inside the draw block, so each new value redraws the Canvas.
    val hand by infinite.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(1800, easing = LinearEasing)),
        label = "outbox-hand",
    )
    Canvas(modifier) {
        // The 1.4 dp stroke is converted to pixels once and shared by the outline and the hand, so
        // both keep the same thickness at any density.
        val stroke = 1.4.dp.toPx()
        drawCircle(color = tint, style = Stroke(stroke))
        val c = center
        // Полное вращение 0°→360° за 1800 мс — стрелка равномерно обходит
        // циферблат.
        withTransform({ rotate(degrees = hand, pivot = c) }) {
            // The hand runs straight up from the centre by 30% of the smaller canvas side, so on a
            // 40 px canvas it is 12 px long, and the transform then turns it by the current angle.
            drawLine(
                color = tint, start = c, end = c.copy(y = c.y - size.minDimension * 0.3f),
                strokeWidth = stroke, cap = StrokeCap.Round,
            )
        }
    }
}
