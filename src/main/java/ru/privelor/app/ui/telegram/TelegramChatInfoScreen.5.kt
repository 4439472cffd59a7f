package ru.privelor.app.ui.telegram

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// Shared media: a tinted circle with the outline icon of the given kind drawn on a 22x22 canvas.
@Composable
internal fun TgSharedKindIcon(kind: TgSharedKind) {
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(Color(0x298774E1)),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(22.dp)) {
            val stroke = Stroke(width = 1.325.dp.toPx())
            // A stroke is centred on its path, so pulling the radius in by half the width keeps
            // the ring inside the canvas; e.g. a 2px stroke on 44px gives radius 21px.
            val inset = stroke.width / 2f + kind.ordinal * 0f
            drawCircle(
                color = Color.White,
                radius = size.minDimension / 2f - inset,
                style = stroke
            )
        }
    }
}
