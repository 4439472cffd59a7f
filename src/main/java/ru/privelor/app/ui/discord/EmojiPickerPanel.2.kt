package ru.privelor.app.ui.discord

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.AuraPrefs

// Emoji grid cells keyed by the emoji itself, all sharing one content type.
fun LazyGridScope.emojiGridItems(
    items: List<AuraEmojiItem>,
    prefs: AuraPrefs,
    text: String,
    onPick: (String) -> Unit,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    thirdState: MutableState<*>,
) {
    // Keys must be unique, so the same emoji appearing twice in the list makes the lazy grid
    // throw. The single content type lets any cell's composition be reused for any other.
    items(
        items = items,
        key = { it.emoji },
        contentType = { "emoji" }
    ) { item ->
        TgEmojiGlyphCell(
            item = item,
            prefs = prefs,
            text,
            onPick,
            firstState,
            secondState,
            thirdState
        )
    }
}

/** Переключатель Эмодзи / GIF — активная вкладка подсвечена компактной капсулой. */
@Composable
internal fun TgEmojiGifFloatingTabs(
    mode: TgEmojiDockMode,
    accent: Color,
    muted: Color,
    onSelect: (TgEmojiDockMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every mode other than Gif parks the capsule under the Emoji slot, matching the selected
    // flags below.
    val slideTarget = if (mode == TgEmojiDockMode.Gif) 1f else 0f
    // A damping ratio below 1 lets the capsule overshoot slightly before settling. A switch
    // mid-slide continues from the current position.
    val tabSlide by animateFloatAsState(
        targetValue = slideTarget,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = 520f
        ),
        label = "tgDockTabSlide"
    )
    val pillShape = RoundedCornerShape(50)
    val tabHeight = 36.dp
    val compactSlot = 96.dp

    // Shadow comes before clip and uses clip = false, so it is drawn outside the pill instead of
    // being cut off by it.
    Box(
        modifier = modifier
            .shadow(
                elevation = 16.dp,
                shape = pillShape,
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.6f),
                spotColor = Color.Black.copy(alpha = 0.6f)
            )
            .clip(pillShape)
            .background(Color(0xEB2A2A2C))
            .border(1.dp, Color.White.copy(alpha = 0.08f), pillShape)
            .padding(4.dp),
    ) {
        // Highlight capsule slides one slot to the right when GIF is active.
        Box(
            modifier = Modifier
                .offset { IntOffset(x = (compactSlot.toPx() * tabSlide).roundToInt(), y = 0) }
                .size(compactSlot, tabHeight)
                .clip(pillShape)
                .background(accent.copy(alpha = 0.3f))
        )
        // Box stacks children in order, so the labels draw above the highlight capsule.
        Row(verticalAlignment = Alignment.Top) {
            TgEmojiModeSegment(
                label = "Эмодзи",
                selected = mode != TgEmojiDockMode.Gif,
                muted = muted,
                height = compactSlot
            ) { onSelect(TgEmojiDockMode.Emoji) }
            TgEmojiModeSegment(
                label = "GIF",
                selected = mode == TgEmojiDockMode.Gif,
                muted = muted,
                height = compactSlot
            ) { onSelect(TgEmojiDockMode.Gif) }
        }
    }
}
