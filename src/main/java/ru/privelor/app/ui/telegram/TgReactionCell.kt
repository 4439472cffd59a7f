/*
 * Draws one tappable emoji cell for a reaction grid and highlights it when the emoji is in the
 * user's picks.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The cell spans its column width at a fixed 42 dp height, and a tap passes s to onPick.
 */
@Composable
internal fun TgReactionCell(s: String, mine: Set<String>, onPick: (String) -> Unit) {
    val active = s in mine
    // The interaction source is remembered so it survives recomposition. Because indication is
    // null, a tap shows no ripple, and the blue tint is the only visual state.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier.height(42.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .background(if (active) TelegramColors.Blue.copy(alpha = 0.32f) else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = TgReactionPickAction(onPick, s)),
        contentAlignment = Alignment.Center,
    ) { Text(text = s, fontSize = 26.sp, maxLines = 1) }
}
