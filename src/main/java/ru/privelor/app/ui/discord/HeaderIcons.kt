package ru.privelor.app.ui.discord

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A round tap target of [size] around an icon. */
@Composable
fun HeaderIconButton(
    onClick: () -> Unit,
    size: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier.size(size).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Back: a solid triangle pointing left. */
@Composable
fun ChatBackIcon(tint: Color = DiscordColors.Text, modifier: Modifier = Modifier) {
    Canvas(modifier.size(22.dp).semantics { contentDescription = "Назад" }) {
        drawPath(
            Path().apply {
                moveTo(size.width * 0.7f, size.height * 0.15f)
                lineTo(size.width * 0.25f, size.height * 0.5f)
                lineTo(size.width * 0.7f, size.height * 0.85f)
                close()
            },
            tint,
        )
    }
}

/** Close: a solid cross. */
@Composable
fun ProfileCloseIcon(tint: Color = DiscordColors.Text, modifier: Modifier = Modifier) {
    Canvas(modifier.size(22.dp).semantics { contentDescription = "Закрыть" }) {
        val w = size.width
        val t = w * 0.12f
        // The cross is one polygon: a diagonal bar and its mirror.
        drawPath(
            Path().apply {
                moveTo(w * 0.15f + t, w * 0.15f)
                lineTo(w * 0.5f, w * 0.5f - t)
                lineTo(w * 0.85f - t, w * 0.15f)
                lineTo(w * 0.85f, w * 0.15f + t)
                lineTo(w * 0.5f + t, w * 0.5f)
                lineTo(w * 0.85f, w * 0.85f - t)
                lineTo(w * 0.85f - t, w * 0.85f)
                lineTo(w * 0.5f, w * 0.5f + t)
                lineTo(w * 0.15f + t, w * 0.85f)
                lineTo(w * 0.15f, w * 0.85f - t)
                lineTo(w * 0.5f - t, w * 0.5f)
                lineTo(w * 0.15f, w * 0.15f + t)
                close()
            },
            tint,
        )
    }
}
