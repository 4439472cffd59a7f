/*
 * Draws chat-list row pieces: a one-line time label optionally preceded by one or two canvas-drawn
 * check marks, and an animated red "Новые сообщения" divider. ChatListTimeWithTicks puts
 * ChatListTicks in front of the text, and the read flag chooses between one tick and two. Two
 * non-UI predicates decide whether a DM's last preview was written by the given user and, if so,
 * whether it counts as read against a peer read timestamp.
 */
package ru.privelor.app.ui.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privelor.app.data.AuraDm
import ru.privelor.app.data.ownDmMessageIsRead
import ru.privelor.app.data.sameAuraUserId

/**
 * Ticks come before the time with 3dp between them, and one color tints both.
 */
@Composable
fun ChatListTimeWithTicks(
    timeLabel: String,
    showTicks: Boolean,
    read: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only showTicks decides whether any tick appears; read just switches between one and two.
        if (showTicks) {
            ChatListTicks(read = read, color = color)
        }
        Text(
            text = timeLabel,
            color = color,
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

@Composable
fun ChatListTicks(
    read: Boolean,
    color: Color,
) {
    // The 16dp width fits the second tick, whose right edge sits at 6dp + 0.92 × 9dp ≈ 14.3dp; a
    // lone tick ends near 8.3dp, inside 10dp.
    Canvas(
        modifier = Modifier
            .width(if (read) 16.dp else 10.dp)
            .height(10.dp),
    ) {
        val strokeW = 1.35.dp.toPx()
        // Tick width stays fixed at 9dp whatever the canvas width, while the vertical points scale
        // with the canvas height.
        val sz = 9.dp.toPx()
        val stroke = Stroke(width = strokeW, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Draws a single check mark shifted right by dx.
        fun drawTick(dx: Float) {
            val h = size.height
            val w = sz
            val path = Path().apply {
                // The path runs down from mid-left to a valley at 38% width and 82% height, then
                // up to 92% width and 18% height; with a 10dp height the valley sits at 8.2dp.
                moveTo(dx + w * 0.08f, h * 0.55f)
                lineTo(dx + w * 0.38f, h * 0.82f)
                lineTo(dx + w * 0.92f, h * 0.18f)
            }
            drawPath(path, color, style = stroke)
        }

        drawTick(0f)
        // The 6dp shift is smaller than the 9dp tick width, so the two marks overlap.
        if (read) drawTick(6.dp.toPx())
    }
}

fun chatListOwnLast(dm: AuraDm, meId: String?): Boolean {
    // Official DMs never count as own, so callers relying on this get no ticks for them.
    if (dm.isOfficial) return false
    val aid = dm.lastPreviewAuthorId
    // A null or blank author id returns false before sameAuraUserId is ever called.
    return !aid.isNullOrBlank() && sameAuraUserId(aid, meId)
}

/**
 * Thanks to short-circuiting, ownDmMessageIsRead is consulted only when the last preview is own,
 * and lastActivityAt stands in as that message's time.
 */
fun chatListOwnLastIsRead(dm: AuraDm, meId: String?, peerReadAt: Long): Boolean =
    chatListOwnLast(dm, meId) &&
        ownDmMessageIsRead(dm.lastActivityAt, peerReadAt)

@Composable
fun NewMessagesDivider(
    modifier: Modifier = Modifier,
    color: Color = Color(0xFFED4245),
    visible: Boolean = true,
) {
    // On enter, the fade takes 220ms while the height expands from the top over 280ms; on exit,
    // the fade ends at 200ms but the shrink runs 420ms, so the label vanishes before the space
    // collapses.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.fillMaxWidth(),
        enter = fadeIn(
            tween(220),
            initialAlpha = 0f,
        ) + expandVertically(
            animationSpec = tween(280, easing = FastOutSlowInEasing),
            expandFrom = Alignment.Top,
        ),
        exit = fadeOut(
            tween(200),
            targetAlpha = 0f,
        ) + shrinkVertically(
            animationSpec = tween(420, easing = FastOutSlowInEasing),
            shrinkTowards = Alignment.Top,
        ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both rules take weight 1f and split the leftover width equally, which keeps the
            // label centered; they are drawn at 85% of the color's alpha.
            Box(
                Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(color.copy(alpha = 0.85f)),
            )
            Text(
                "Новые сообщения",
                modifier = Modifier.padding(horizontal = 10.dp),
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Box(
                Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(color.copy(alpha = 0.85f)),
            )
        }
    }
}
