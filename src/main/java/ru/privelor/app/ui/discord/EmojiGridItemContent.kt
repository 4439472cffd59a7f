/*
 * Renders one cell of a lazy emoji grid: the cell index selects an entry of items, which is drawn
 * as a single line of large text in a fixed-height rounded box. Tapping the box first records the
 * emoji in the recent store through prefs and then hands it to onPick.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.EmojiRecentStore

internal class EmojiGridItemContent(
    private val items: List<AuraEmojiItem>,
    private val prefs: AuraPrefs,
    private val onPick: (AuraEmojiItem) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // Throws if index is outside items.
        val item = items[index]
        // Remembered per cell so the interaction source survives recomposition; it is passed with
        // a null indication, so taps show no ripple.
        val ix = remember { MutableInteractionSource() }
        val clickPick = {
            EmojiRecentStore.save(prefs, item)
            onPick(item)
        }
        Box(
            Modifier
                .height(42.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(interactionSource = ix, indication = null, onClick = clickPick),
            contentAlignment = Alignment.Center,
        ) {
            Text(item.emoji, fontSize = 26.sp, maxLines = 1)
        }
    }
}
