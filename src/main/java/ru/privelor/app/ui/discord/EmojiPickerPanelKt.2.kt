package ru.privelor.app.ui.discord

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraEmojiCategory
import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.AuraPrefs

// Высота фиксируется по переданному значению, ширина берётся от содержимого.
internal fun MeasureScope.fixedHeightMeasure(
    height: () -> Dp,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Clamped at zero because Constraints reject negative sizes; a height of -4.dp becomes 0 px
    // instead of throwing.
    val lim = height().roundToPx().coerceAtLeast(0)
    // The lambda is read here, during measure, so a State it reads triggers only a relayout, not a
    // recomposition.
    val p = measurable.measure(
        constraints.copy(minHeight = lim, maxHeight = lim),
    )
    // The reported height is always lim, whatever the child measured; the child sits at the
    // top-left.
    return layout(p.width, lim) { p.place(0, 0) }
}

internal fun GraphicsLayerScope.applyPanelAlpha(
    alphaHolder: State<Float>,
) {
    // Reading the State inside the layer block updates alpha at draw time without recomposing.
    alpha = alphaHolder.value
}

internal fun forwardGifClick(
    onGif: ((AuraApi.GifItem) -> Unit)?,
    gif: AuraApi.GifItem,
) {
    // With no callback a GIF click does nothing.
    onGif?.invoke(gif)
}

internal fun onSearchInput(
    state: MutableState<String>,
    it: String,
) {
    state.value = it
}

// Подсказка «Поиск» показывается, пока строка запроса пуста
@Composable
internal fun SearchFieldDecoration(
    colors: EmojiPickerColors,
    state: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        if (state.value.isEmpty()) {
            Text(
                text = "Поиск",
                color = colors.faint,
                fontSize = 15.sp,
            )
        }
        // Drawn after the hint, so the field sits on top of it.
        inner()
    }
}

internal fun LazyGridScope.emojiGridItems(
    list: List<AuraEmojiItem>,
    prefs: AuraPrefs,
    onEmoji: (AuraEmojiItem) -> Unit,
) {
    // Emoji strings are the item keys, so they must be unique within list; a duplicate makes the
    // lazy grid throw.
    items(
        list,
        key = { it.emoji },
        contentType = { "emoji" },
    ) { item ->
        EmojiGridCell(item, prefs, onEmoji)
    }
}

internal fun onEmojiSearchInput(
    state: MutableState<String>,
    it: String,
) {
    state.value = it
}

// Подсказка «Найти эмодзи» показывается, пока строка запроса пуста
@Composable
internal fun EmojiSearchFieldDecoration(
    colors: EmojiPickerColors,
    state: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        if (state.value.isEmpty()) {
            Text(
                text = "Найти эмодзи",
                color = colors.faint,
                fontSize = 14.sp,
            )
        }
        inner()
    }
}

internal fun LazyListScope.categoryTabItems(
    list: List<AuraEmojiCategory>,
    selectedKey: String,
    colors: EmojiPickerColors,
    prefs: AuraPrefs,
    state: MutableState<*>,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
) {
    items(
        list,
        key = ::categoryKey,
    ) { category ->
        EmojiCategoryTab(category, selectedKey, colors, prefs, state, state1, state2, state3)
    }
}
