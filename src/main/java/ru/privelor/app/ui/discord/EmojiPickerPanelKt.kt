/*
 * Draws an emoji picker panel whose shape, size and contents depend on whether it is shown as a
 * bottom sheet, as a compact overlay or as a wider floating panel. The caller owns every
 * MutableState passed in (search text, open flag, category, hovered emoji, loaded category emojis,
 * dock visibility), and the panel both reads them and writes them back through the search fields,
 * the tabs and the dock. The wide layout has a search row, category tabs, a titled grid and a
 * hover footer. The compact layout has a single search-filtered grid or a GIF pane, with floating
 * dock tabs over it. Small helpers build the lazy grid and row items, set the search text, apply
 * an animated alpha inside graphics layers and force a measured height.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraEmojiCategory
import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.EmojiCatalog

// Panel body inside BoxWithConstraints: search field, category tabs, emoji grid and footer;
// the compact layout shows a single grid (or the GIF pane) with floating dock tabs.
@Composable
internal fun BoxWithConstraintsScope.EmojiPickerContent(
    isSheet: Boolean,
    sheetInset: Dp,
    isCompact: Boolean,
    hideContent: Boolean,
    keepContent: Boolean,
    onSheetMeasure: (() -> Unit)?,
    colors: EmojiPickerColors,
    sheetHeightState: State<Dp>,
    showTabs: Boolean,
    dockMode: TgEmojiDockMode,
    onDockSelect: (TgEmojiDockMode) -> Unit,
    onGifSelected: (AuraApi.GifItem) -> Unit,
    prefs: AuraPrefs,
    onEmojiPicked: (AuraEmojiItem) -> Unit,
    searchQuery: MutableState<String>,
    panelOpen: MutableState<Boolean>,
    showRecent: MutableState<Boolean>,
    selectedCategory: MutableState<String>,
    hoveredEmoji: MutableState<AuraEmojiItem?>,
    categoryEmojis: MutableState<List<AuraEmojiItem>>,
    dockVisible: MutableState<Boolean>,
) {
    // Only sheets reserve space at the bottom, and that space depends on the caller's inset, so a
    // non-sheet panel never adds navigation-bar spacing or extra offset to the dock.
    val bottomInset = if (isSheet) sheetInset else 0.dp
    // The sheet rounds only its top corners because it sits flush on the bottom edge; the floating
    // variants round all four corners, compact slightly more.
    val shape =
        when {
            isSheet -> RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomStart = 0.dp, bottomEnd = 0.dp)
            isCompact -> RoundedCornerShape(16.dp)
            else -> RoundedCornerShape(12.dp)
        }
    // Non-sheet heights scale with the available height and are then clamped. For example, a
    // compact panel with maxHeight 700dp gives 385dp, and one with 900dp is capped at 440dp. A
    // wide panel with 400dp gives 288dp, which is raised to 300dp.
    val panelHeight: Dp =
        if (isSheet) {
            // For a sheet the height comes from the caller's state via readDp, so the sheet owner
            // controls it rather than this layout.
            sheetHeightState.readDp()
        } else if (isCompact) {
            (maxHeight * 0.55f).coerceIn(320.dp, 440.dp)
        } else {
            (maxHeight * 0.72f).coerceIn(300.dp, 460.dp)
        }
    // More columns in compact mode because that panel spans almost the full width.
    val gridColumns = if (isCompact) 8 else 6

    // Fades content out only when it is hidden and not pinned by keepContent. The State itself,
    // not its value, is passed to the graphics layers below, so each frame of the fade is read at
    // draw time.
    val contentAlpha = animateFloatAsState(
        targetValue = if (hideContent && !keepContent) 0f else 1f,
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing),
        label = "emojiContentFade",
    )

    // Modifier order matters here. The shadow is drawn before the clip so it is not cut off, and
    // the clip comes before the background so the fill follows the rounded shape.
    val boxModifier =
        Modifier
            .then(
                if (isSheet) {
                    // A sheet takes the full width of the parent and relies on the parent for its
                    // position.
                    Modifier.fillMaxWidth()
                } else if (isCompact) {
                    // The compact panel is pinned to the bottom centre with a small margin on
                    // every side.
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                } else {
                    // The wide panel hugs the bottom-right corner, uses 96% of the width and never
                    // exceeds 420dp.
                    Modifier
                        .align(Alignment.BottomEnd)
                        .padding(start = 0.dp, top = 0.dp, end = 4.dp, bottom = 8.dp)
                        .widthIn(max = 420.dp)
                        .fillMaxWidth(0.96f)
                },
            )
            .then(
                if (isSheet && onSheetMeasure != null) {
                    // When a sheet caller asks to be notified, the panel is measured at its
                    // natural size and onSheetMeasure runs on every measure pass after the child
                    // is measured. No fixed height is applied in this case.
                    Modifier.layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // Runs during layout, so the callback must not trigger work that requires
                        // recomposition to finish first.
                        onSheetMeasure()
                        // Reports the child's own size unchanged and places it at the origin.
                        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                    }
                } else {
                    // Every other case gets the fixed height computed above. For a sheet without a
                    // callback, that is the value from sheetHeightState.
                    Modifier.height(panelHeight)
                },
            )
            .then(
                if (isSheet) {
                    // Sheets skip the shadow, and the border below gets zero width, so only the
                    // floating variants look raised.
                    Modifier
                } else {
                    // Compact panels float higher over content, so their shadow elevation is
                    // larger.
                    Modifier.shadow(
                        elevation = if (isCompact) 18.dp else 8.dp,
                        shape = shape,
                        ambientColor = Color.Black.copy(alpha = 0.45f),
                        spotColor = Color.Black.copy(alpha = 0.45f),
                    )
                },
            )
            .border(
                width = if (isSheet) 0.dp else 1.dp,
                color = colors.border,
                shape = shape,
            )
            .clip(shape)
            .background(colors.panel)

    // The Box stacks the content column and the floating dock tabs. The tabs are aligned to its
    // bottom edge, on top of the column.
    Box(modifier = boxModifier) {
        // Space kept free under the content for the floating dock tabs.
        val typingTabsStackExtraHeight = if (showTabs) 64.dp else 0.dp
        // The column and the floating tabs both read the same animated alpha in their graphics
        // layers, so they fade together.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { applyPanelAlpha(contentAlpha) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Wide layout: search, category tabs, title, grid or placeholder, and hover footer, in
            // that vertical order.
            if (!isCompact) {
                // Search row is 36dp tall with 8dp rounding; the hint text comes from
                // EmojiSearchFieldDecoration.
                Row(
                    modifier =
                        Modifier
                            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 8.dp)
                            .fillMaxWidth()
                            .height(36.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(colors.search)
                            .padding(horizontal = 10.dp, vertical = 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Decorative glyph before the field; it has no click handler.
                    Text("\u2315", color = colors.faint, fontSize = 16.sp)
                    // Gap between the search glyph and the text field.
                    Spacer(Modifier.width(8.dp))
                    // Typing writes straight into the shared searchQuery state. That state change
                    // re-runs the visibleEmojis remember block below, since it is keyed on the
                    // query.
                    BasicTextField(
                        value = searchQuery.value,
                        onValueChange = { onEmojiSearchInput(searchQuery, it) },
                        modifier = Modifier.weight(1f),
                        textStyle =
                            TextStyle(
                                color = colors.text,
                                fontSize = 14.sp,
                                lineHeight = 22.sp,
                            ),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.accent),
                        decorationBox = { inner -> EmojiSearchFieldDecoration(colors, searchQuery, inner) },
                    )
                }

                // Recomputed only when the panel opens or closes or when recents are toggled. A
                // closed panel yields an empty list, so the catalog is not consulted. The "recent"
                // category is dropped unless showRecent is set.
                val categories =
                    remember(panelOpen.value, showRecent.value) {
                        if (!panelOpen.value) emptyList() else EmojiCatalog.categories().filter { it.id != "recent" || showRecent.value }
                    }
                // Keeps the selected id only if it exists in the current list; otherwise it falls
                // back to the first non-dynamic category, then to "smileys". For example, with
                // "recent" selected and showRecent turned off, the first non-dynamic category
                // becomes active.
                val activeCategoryId =
                    remember(selectedCategory.value, categories) {
                        // Membership check against the filtered list, so a selection hidden by the
                        // recents filter is not used.
                        if (categories.any { it.id == selectedCategory.value }) {
                            // Selection still present in the list, so it is kept unchanged.
                            selectedCategory.value
                        } else {
                            // A closed panel has no categories, so this path yields "smileys".
                            categories.firstOrNull { !it.dynamic }?.id ?: "smileys"
                        }
                    }
                // Horizontally scrolling tab strip with 2dp gaps between tabs.
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 0.dp),
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Arguments are passed in the order categoryTabItems expects: selected
                    // category, search query, hovered emoji and loaded category emojis.
                    categoryTabItems(
                        categories,
                        activeCategoryId,
                        colors,
                        prefs,
                        selectedCategory,
                        searchQuery,
                        hoveredEmoji,
                        categoryEmojis,
                    )
                }

                // Can be null when the fallback "smileys" id is not in the list; the title below
                // handles that.
                val currentCategory = categories.firstOrNull { it.id == activeCategoryId }
                // A non-blank search overrides the category and filters the whole catalog.
                // Otherwise the active category's emojis are resolved together with whatever was
                // loaded into categoryEmojis. The remember keys include categoryEmojis.value, so
                // newly loaded emojis show up without reopening the panel.
                val visibleEmojis =
                    remember(panelOpen.value, activeCategoryId, searchQuery.value, categoryEmojis.value) {
                        // Branch order sets priority: a closed panel wins over search, and search
                        // wins over the category.
                        when {
                            // Closed panel: empty list, so the catalog is not read.
                            !panelOpen.value -> emptyList<AuraEmojiItem>()
                            // Whitespace-only queries count as blank and fall through to category
                            // browsing.
                            searchQuery.value.isNotBlank() -> EmojiCatalog.filter(EmojiCatalog.all(), searchQuery.value)
                            else -> EmojiCatalog.emojisForCategory(activeCategoryId, categoryEmojis.value)
                        }
                    }
                // Search takes precedence over the category name, and a category without a name
                // uses the same generic fallback as the no-category case.
                val sectionTitle =
                    when {
                        // Search branch: the title does not depend on the category.
                        searchQuery.value.isNotBlank() -> "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b \u043f\u043e\u0438\u0441\u043a\u0430"
                        // Matched category: its name is used, or the shared fallback when the name
                        // is null.
                        currentCategory != null -> currentCategory.name ?: "\u042d\u043c\u043e\u0434\u0437\u0438"
                        else -> "\u042d\u043c\u043e\u0434\u0437\u0438"
                    }

                // Title is shown upper-cased on a single line and ellipsised if too long.
                Text(
                    sectionTitle.uppercase(),
                    modifier = Modifier.padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 6.dp),
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.4.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                // Three-way body: a placeholder while closed, an empty-state message, or the grid.
                // Each variant takes the remaining height through weight(1f), so the footer stays
                // at the bottom.
                if (!panelOpen.value) {
                    // Placeholder box fills the leftover height and centres its glyph.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // Placeholder glyph shown while the panel is closed.
                        Text("\u2026", color = colors.faint, fontSize = 18.sp)
                    }
                } else if (visibleEmojis.isEmpty()) {
                    // The empty-state message is centred in the same space the grid would use.
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        // The message differs depending on whether a search is active or the
                        // category itself is empty.
                        Text(
                            if (searchQuery.value.isNotBlank()) {
                                "\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e"
                            } else {
                                "\u041f\u043e\u043a\u0430 \u043f\u0443\u0441\u0442\u043e"
                            },
                            color = colors.faint,
                            fontSize = 14.sp,
                        )
                    }
                } else {
                    // Fixed column count, with no spacing between cells; only 4dp of bottom
                    // padding, because the footer sits below the grid.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(gridColumns),
                        modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp, vertical = 0.dp),
                        contentPadding = PaddingValues(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(0.dp),
                        horizontalArrangement = Arrangement.spacedBy(0.dp),
                    ) {
                        // Named arguments here select an emojiGridItems overload that also
                        // receives the active category, recents flag and category emojis, unlike
                        // the three-argument helper used in compact mode.
                        emojiGridItems(
                            visibleEmojis = visibleEmojis,
                            prefs = prefs,
                            activeCategoryId = activeCategoryId,
                            onEmojiPicked = onEmojiPicked,
                            hoveredEmoji = hoveredEmoji,
                            showRecent = showRecent,
                            categoryEmojis = categoryEmojis,
                        )
                    }
                }

                // Footer previews the emoji under the pointer; it is at least 52dp tall.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .background(colors.footer)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 36dp rounded tile that holds the large preview emoji.
                    Box(
                        modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(colors.search),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shows the hovered emoji, or a default glyph when nothing is hovered.
                        Text(
                            hoveredEmoji.value?.emoji ?: "\ud83d\ude42",
                            fontSize = 22.sp,
                            maxLines = 1,
                        )
                    }
                    // Gap between the preview tile and its label.
                    Spacer(Modifier.width(12.dp))
                    // Label priority: ":name:" when the hovered emoji has a non-blank name, then
                    // the raw emoji, then the hint text. The colour switches to faint only for the
                    // hint.
                    Text(
                        text =
                            hoveredEmoji.value?.name?.takeIf { it.isNotBlank() }?.let { ":$it:" }
                                ?: hoveredEmoji.value?.emoji
                                ?: "\u041d\u0430\u0436\u043c\u0438 \u044d\u043c\u043e\u0434\u0437\u0438, \u0447\u0442\u043e\u0431\u044b \u0432\u0441\u0442\u0430\u0432\u0438\u0442\u044c",
                        modifier = Modifier.weight(1f),
                        color = if (hoveredEmoji.value != null) colors.text else colors.faint,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                // Compact: при GIF — сетка на весь панель, без чужих строк поиска эмодзи.
                if (showTabs && dockMode == TgEmojiDockMode.Gif) {
                    // With tabs shown, typingTabsStackExtraHeight is 64dp here, so the GIF pane
                    // reserves room under its content for the dock tabs.
                    GifPickPane(
                        telegramStyle = true,
                        bottomInset = typingTabsStackExtraHeight,
                        onPick = { gif -> onGifSelected(gif) },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        embedded = true,
                    )
                } else {
                    // Compact search is a 40dp pill; a 20dp corner radius makes fully round ends.
                    Row(
                        modifier =
                            Modifier
                                .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 8.dp)
                                .fillMaxWidth()
                                .height(40.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(colors.search)
                                .padding(horizontal = 14.dp, vertical = 0.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Same decorative glyph as the wide layout, one size larger.
                        Text("\u2315", color = colors.faint, fontSize = 17.sp)
                        // Gap between the glyph and the field.
                        Spacer(Modifier.width(8.dp))
                        // Compact mode writes through onSearchInput and uses the "Поиск" hint
                        // decoration.
                        BasicTextField(
                            value = searchQuery.value,
                            onValueChange = { onSearchInput(searchQuery, it) },
                            modifier = Modifier.weight(1f),
                            textStyle =
                                TextStyle(
                                    color = colors.text,
                                    fontSize = 15.sp,
                                    lineHeight = 22.sp,
                                ),
                            singleLine = true,
                            cursorBrush = SolidColor(colors.accent),
                            decorationBox = { inner -> SearchFieldDecoration(colors, searchQuery, inner) },
                        )
                    }

                    // Compact mode has no category tabs, so it shows the whole catalog or search
                    // matches over it. It is keyed only on the open flag and the query.
                    val visibleEmojis =
                        remember(panelOpen.value, searchQuery.value) {
                            // Same priority as the wide layout: a closed panel first, then search.
                            when {
                                // Closed panel: empty list.
                                !panelOpen.value -> emptyList()
                                // Filters the whole catalog for any non-blank query.
                                searchQuery.value.isNotBlank() -> EmojiCatalog.filter(EmojiCatalog.all(), searchQuery.value)
                                else -> EmojiCatalog.all()
                            }
                        }
                    // Same three-way body as the wide layout, with weight(1f) filling the
                    // remaining height.
                    if (!panelOpen.value) {
                        // Placeholder while closed, centred in the leftover height.
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // Same closed-panel glyph as the wide layout.
                            Text("\u2026", color = colors.faint, fontSize = 18.sp)
                        }
                    } else if (visibleEmojis.isEmpty()) {
                        // In compact mode an empty list can only come from a search, since a blank
                        // query lists the whole catalog, so there is a single message.
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // Single empty-state message, since only a search can empty this list.
                            Text("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e", color = colors.faint, fontSize = 14.sp)
                        }
                    } else {
                        // Extra bottom padding equal to the dock allowance lets the last row
                        // scroll above the floating tabs: 10dp + 64dp = 74dp when tabs show,
                        // otherwise 10dp.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(gridColumns),
                            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 6.dp, vertical = 0.dp),
                            contentPadding =
                                PaddingValues(
                                    start = 0.dp,
                                    top = 0.dp,
                                    end = 0.dp,
                                    bottom = 10.dp + typingTabsStackExtraHeight,
                                ),
                            verticalArrangement = Arrangement.spacedBy(0.dp),
                            horizontalArrangement = Arrangement.spacedBy(0.dp),
                        ) {
                            // Three-argument helper defined below: each cell gets only the list,
                            // prefs and pick callback.
                            emojiGridItems(
                                visibleEmojis,
                                prefs,
                                onEmojiPicked,
                            )
                        }
                    }
                }
                // True only for a sheet with a positive sheetInset; it then adds navigation-bar
                // height below the content. This spacer sits in the compact branch only.
                if (isSheet && bottomInset > 0.dp) {
                    // Its height tracks the navigation bars inset rather than a fixed value.
                    Spacer(
                        Modifier.windowInsetsBottomHeight(
                            WindowInsets.navigationBars,
                        ),
                    )
                }
            }
        }

        // Tabs are drawn after the column, so they sit on top of it. They are positioned using the
        // same bottomInset the sheet reserves, plus 12dp.
        if (showTabs) {
            // Selecting a tab forwards the mode to the caller and then forces dockVisible to true,
            // so the dock stays shown after any tab tap.
            TgEmojiGifFloatingTabs(
                mode = dockMode,
                accent = colors.accent,
                muted = colors.muted,
                onSelect = { newMode ->
                    onDockSelect(newMode)
                    dockVisible.value = true
                },
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = bottomInset + 12.dp)
                        .graphicsLayer { applyPanelAlpha(contentAlpha) },
            )
        }
    }
}

// Высота фиксируется по переданному значению, ширина берётся от содержимого.
internal fun MeasureScope.fixedHeightMeasure(
    height: () -> Dp,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Negative heights are clamped to 0 before use. For example, 150dp at density 2 becomes 300px.
    val lim = height().roundToPx().coerceAtLeast(0)
    // Setting both minHeight and maxHeight to the same value forces the child to exactly that
    // height, while the width constraints pass through unchanged.
    val p = measurable.measure(
        constraints.copy(minHeight = lim, maxHeight = lim),
    )
    // Reports the child's width with the forced height and places the child at the top-left.
    return layout(p.width, lim) { p.place(0, 0) }
}

/**
 * Meant to be called inside a graphicsLayer block. The state is read there, so alpha changes
 * update the layer at draw time.
 */
internal fun GraphicsLayerScope.applyPanelAlpha(
    alphaHolder: State<Float>,
) {
    // Copies the current animated value onto the layer's alpha.
    alpha = alphaHolder.value
}

/**
 * Calls the optional GIF callback; with a null callback the click does nothing.
 */
internal fun forwardGifClick(
    onGif: ((AuraApi.GifItem) -> Unit)?,
    gif: AuraApi.GifItem,
) {
    // Safe-call invoke: runs only when a callback was supplied.
    onGif?.invoke(gif)
}

/**
 * Stores raw input as typed, without trimming; blank checks happen later via isNotBlank.
 */
internal fun onSearchInput(
    state: MutableState<String>,
    it: String,
) {
    // Replacing the value triggers recomposition of every reader of the search query.
    state.value = it
}

// Подсказка «Поиск» показывается, пока строка запроса пуста
@Composable
internal fun SearchFieldDecoration(
    colors: EmojiPickerColors,
    state: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    // The hint is drawn first and the real field is drawn over it in the same start-aligned box.
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        // Checks isEmpty rather than isBlank, so typing a space hides the hint.
        if (state.value.isEmpty()) {
            // Hint text in the faint colour at the field's font size.
            Text(
                text = "Поиск",
                color = colors.faint,
                fontSize = 15.sp,
            )
        }
        // The field itself is always composed, whether or not the hint shows.
        inner()
    }
}

/**
 * Builds one single-span "emoji" cell per list entry, keyed by the emoji string taken through the
 * key lambda. Lazy grids reject duplicate keys, so the list must not contain the same emoji twice.
 */
internal fun LazyGridScope.emojiGridItems(
    list: List<AuraEmojiItem>,
    prefs: AuraPrefs,
    onEmoji: (AuraEmojiItem) -> Unit,
) {
    // Built once per call and shared by every cell, so each cell only passes its index.
    val content = EmojiGridItemContent(list, prefs, onEmoji)
    // Uniform span and content type let the grid reuse cell compositions across positions.
    items(
        count = list.size,
        key = GridItemKeyB({ it.emoji }, list),
        span = GridItemSpanProvider({ _, _ -> GridItemSpan(1) }, list),
        contentType = GridItemContentTypeProvider({ "emoji" }, list),
    ) { index ->
        with(content) { Content(index) }
    }
}

/**
 * Same assignment as onSearchInput, used by the wide layout's field.
 */
internal fun onEmojiSearchInput(
    state: MutableState<String>,
    it: String,
) {
    // Stores the text as typed; the empty and blank checks happen in the decoration and the
    // filters.
    state.value = it
}

// Подсказка «Найти эмодзи» показывается, пока строка запроса пуста
@Composable
internal fun EmojiSearchFieldDecoration(
    colors: EmojiPickerColors,
    state: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    // Same overlay layout as SearchFieldDecoration, with a different hint and a 14dp font.
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.CenterStart,
    ) {
        // Checks isEmpty rather than isBlank, so whitespace hides the hint.
        if (state.value.isEmpty()) {
            // Hint text in the faint colour.
            Text(
                text = "Найти эмодзи",
                color = colors.faint,
                fontSize = 14.sp,
            )
        }
        // The real field is always composed, on top of the hint.
        inner()
    }
}

/**
 * One tab per category, keyed by category id so tabs keep their state when the list changes. All
 * four state holders and the selected id are passed through unchanged to each tab.
 */
internal fun LazyListScope.categoryTabItems(
    list: List<AuraEmojiCategory>,
    selectedKey: String,
    colors: EmojiPickerColors,
    prefs: AuraPrefs,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<AuraEmojiItem?>,
    state3: MutableState<List<AuraEmojiItem>>,
) {
    // The key lambda casts its argument back to AuraEmojiCategory to read the id, so list must
    // hold only categories.
    items(
        count = list.size,
        key = ItemKeyAt({ (it as AuraEmojiCategory).id }, list),
        contentType = ItemContentTypeAt(NoGridItemKey, list),
    ) { index ->
        EmojiPickerCategoryItem(list, index, selectedKey, colors, prefs, state, state1, state2, state3)
    }
}
