package ru.privelor.app.ui.discord

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.privelor.app.data.AuraEmojiItem

// Horizontal offset of the sliding dock tab indicator: width scaled by the animated fraction.
private fun Density.tabIndicatorOffset(width: Dp, x: State<Float>): IntOffset =
    IntOffset((width.toPx() * x.readFloat()).roundToInt(), 0)

/**
 * One tap target of the dock mode switch; it draws only the label, so any selected background
 * comes from the caller.
 */
@Composable
internal fun TgEmojiModeSegment(
    label: String,
    selected: Boolean,
    muted: Color,
    width: Dp,
    onClick: () -> Unit,
) {
    // Label fades between white and the muted colour over 180 ms whenever selected flips.
    val textColor = animateColorAsState(
        targetValue = if (selected) Color.White else muted,
        animationSpec = tween(180),
        label = "tgDockTabText",
    )
    // Remembered so the same source survives recomposition; with indication set to null, taps show
    // no ripple.
    val interaction = remember { MutableInteractionSource() }
    // RoundedCornerShape(50) is a percentage of the shorter side, so at 36.dp height the corners
    // are 18.dp and the segment is a full pill.
    Box(
        modifier = Modifier
            .size(width, 36.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = textColor.colorValue(),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * These just forward to value; reading value inside a composable makes the caller recompose on
 * change.
 */
private fun MutableState<AuraEmojiItem?>.set(value: AuraEmojiItem?) { this.value = value }
private fun MutableState<List<AuraEmojiItem>>.set(value: List<AuraEmojiItem>) { this.value = value }
private fun MutableState<String>.set(value: String) { this.value = value }
private fun MutableState<TgEmojiDockMode>.set(value: TgEmojiDockMode) { this.value = value }
private fun State<Dp>.readDp(): Dp = this.value
private fun State<Float>.readFloat(): Float = this.value
private fun State<Color>.colorValue(): Color = this.value
