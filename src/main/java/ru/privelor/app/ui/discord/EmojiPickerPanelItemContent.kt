/*
 * Renders one emoji cell of a lazy grid and handles taps on it. Each tap first records the item in
 * EmojiRecentStore through prefs, then reloads the recent list, keeps at most 16 entries and sets
 * hasRecent from that list. After that, the item's kind decides whether onPick runs on the same
 * tap or the tap only changes the shared preview state.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.EmojiRecentStore

// Item renderer for a grid cell of the emoji picker panel.
internal class EmojiPickerPanelItemContent(
    private val items: List<AuraEmojiItem>,
    private val prefs: AuraPrefs,
    private val activeId: String,
    private val onPick: (AuraEmojiItem) -> Unit,
    private val preview: MutableState<AuraEmojiItem?>,
    private val hasRecent: MutableState<Boolean>,
    private val recent: MutableState<List<AuraEmojiItem>>,
) {
    /**
     * Called once per grid cell; scope is not used, and index must lie within items or the lookup
     * throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val it = items[index]
        // A 44 dp tall, full-width cell clipped to 8 dp corners; indication = null means a tap
        // shows no ripple.
        Box(
            modifier = Modifier
                .height(44.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {
                        EmojiRecentStore.save(prefs, it)
                        recent.value = EmojiRecentStore.load(prefs).take(16)
                        hasRecent.value = recent.value.isNotEmpty()
                        when (it.kind) {
                            // Custom emoji are previewed and picked on the same tap.
                            EmojiKind.CUSTOM -> {
                                preview.value = it
                                onPick(it)
                            }
                            EmojiKind.PACK_CUSTOM -> {
                                preview.value = it
                                onPick(it)
                            }
                            else -> {
                                // Other kinds are picked only when their id equals activeId, and
                                // then the preview is cleared; any other id only becomes the
                                // preview, without calling onPick.
                                if (it.id == activeId) {
                                    preview.value = null
                                    onPick(it)
                                } else {
                                    preview.value = it
                                }
                            }
                        }
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Draws the item's emoji string on one line at 26 sp.
            Text(text = it.emoji, fontSize = 26.sp, maxLines = 1)
        }
    }
}
