package ru.privelor.app.ui.telegram

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

// ── Переключатель ─────────────────────────────────────────────────────────────

@Composable
internal fun TgPurpleSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Remembered so the same source survives recomposition; with indication = null the toggle
    // shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .width(46.dp)
            .height(28.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(if (checked) TelegramColors.Blue else Color(0xFF3A3A3A))
            .clickable(interactionSource = interaction, indication = null) {
                // Only reports the flipped value; the knob moves only after the caller passes the
                // new checked back in.
                onCheckedChange(!checked)
            }
            .padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The 3dp padding leaves a 40x22dp area, so the 22dp knob fills the height and travels
        // 18dp between start and end.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}

// ── Иконка колокольчика (канва) ───────────────────────────────────────────────

@Composable
internal fun TgBellIcon(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val s   = size
        // Stroke scales with the smaller side, e.g. a 24px icon gives a 1.92px line.
        val sw  = s.minDimension * 0.08f
        val cx  = s.width / 2f
        val top = s.height * 0.18f
        val body = s.height * 0.72f
        val left  = s.width * 0.22f
        val right = s.width * 0.78f

        // Тело колокола (уширяющийся низ)
        val path = Path().apply {
            moveTo(left, body)
            // The dome apex sits at 0.28 of the height, where the handle line drawn from 0.18
            // ends.
            quadraticTo(left, top + s.height * 0.1f, cx, top + s.height * 0.1f)
            quadraticTo(right, top + s.height * 0.1f, right, body)
            lineTo(left, body)
            close()
        }
        drawPath(path, color = tint)

        // Ручка сверху
        drawLine(tint, Offset(cx, top), Offset(cx, top + s.height * 0.1f), sw, StrokeCap.Round)

        // Нижняя пластина
        drawRoundRect(
            tint,
            topLeft  = Offset(s.width * 0.18f, body),
            size     = Size(s.width * 0.64f, s.height * 0.08f),
            cornerRadius = CornerRadius(4f),
        )

        // Шарик снизу
        drawCircle(tint, radius = s.minDimension * 0.07f, center = Offset(cx, s.height * 0.86f))
    }
}
