package ru.privelor.app.ui.telegram

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared-items list: an empty placeholder, or one tappable row per item
// with its icon, title and optional subtitle.
@Composable
internal fun TgSharedRows(
    empty: String,
    rows: List<TgSharedRow>,
    onJump: (String) -> Unit,
) {
    if (rows.isEmpty()) {
        TgInfoEmpty(empty)
        return
    }
    Column(Modifier.fillMaxWidth()) {
        rows.forEach { row ->
            val src = remember { MutableInteractionSource() }
            // indication is null, so a tap gives no ripple or press highlight.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 58.dp)
                    .clickable(interactionSource = src, indication = null) {
                        // Rows with a blank messageId still take taps but do nothing, so onJump
                        // only ever receives a non-blank id.
                        if (row.messageId.isNotBlank()) onJump(row.messageId)
                    }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TgSharedKindIcon(row.kind)
                // weight(1f) gives the text the width left after the icon, so long titles
                // ellipsize instead of overflowing.
                Column(Modifier.padding(start = 12.dp).weight(1f)) {
                    Text(
                        row.title, color = TelegramColors.Text, fontSize = 15.sp,
                        fontWeight = FontWeight.Medium, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank subtitle drops the second line entirely; link subtitles are drawn in
                    // blue.
                    if (row.subtitle.isNotBlank()) Text(
                        row.subtitle,
                        color = if (row.kind == TgSharedKind.Link) TelegramColors.Blue
                        else TelegramColors.Muted,
                        fontSize = 13.sp, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
        }
    }
}
