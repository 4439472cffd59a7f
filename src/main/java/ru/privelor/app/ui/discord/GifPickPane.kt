/*
 * A composable pane for searching and choosing GIFs, made of a search field, a row of category
 * chips, a two-column result grid and an optional footer. Typing or tapping a chip changes query,
 * category or category-query state, and a keyed effect then reloads the list from scratch through
 * loadGifs. A second effect watches grid scrolling and hands the holders to GifLoadTrigger when
 * the last rows come into view. The state lives in MutableState holders that are passed to these
 * helpers as objects, so the helpers can read and write the same values the UI renders. Categories
 * are fetched once, off the main thread.
 */
package ru.privelor.app.ui.discord

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AuraApi

/**
 * telegramStyle picks one of two colour palettes. Setting embedded makes the background
 * transparent and drops the footer. bottomInset is added to the grid's bottom padding so the last
 * row can scroll past an area of that height.
 */
@Composable
fun GifPickPane(
    telegramStyle: Boolean,
    bottomInset: Dp,
    onPick: (AuraApi.GifItem) -> Unit,
    modifier: Modifier = Modifier,
    embedded: Boolean = false,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()

    val fieldBg = Color(if (telegramStyle) 0xFF2C2C2C else 0xFF2B2D31)
    val bg = if (embedded) Color.Transparent else {
        if (telegramStyle) Color(0xFF212121) else Color(0xFF1E1F22)
    }
    val accent = if (telegramStyle) Color(0xFF8774E1) else DiscordColors.Accent
    val textMuted = Color(if (telegramStyle) 0xFFAAAAAA else 0xFF949BA4)

    // The holders are kept as objects, not only as delegated values, because loadGifs,
    // GifLoadTrigger and the chip and item helpers take the holders themselves and read or write
    // them outside this composable's own reads.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val selectedCatState = remember { mutableStateOf("trending") }
    var selectedCat by selectedCatState
    val categoryQueryState = remember { mutableStateOf("") }
    var categoryQuery by categoryQueryState
    var categories by remember { mutableStateOf<List<AuraApi.GifCategory>>(emptyList()) }
    val gifsState = remember { mutableStateOf<List<AuraApi.GifItem>>(emptyList()) }
    val gifs by gifsState
    val pageState = remember { mutableIntStateOf(1) }
    val hasNextState = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val loadingMoreState = remember { mutableStateOf(false) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    val sendingSlugState = remember { mutableStateOf<String?>(null) }
    val loadJobState = remember { mutableStateOf<Job>(Job()) }

    // Keyed on Unit, so it runs once while the pane stays in composition. If the Result holds a
    // failure, categories stays empty and only the trending chip is shown.
    LaunchedEffect(Unit) {
        val cats = withContext(Dispatchers.IO) {
            loadGifCategories()
        }
        categories = cats.getOrDefault(emptyList())
    }

    // A change to any key cancels the running effect and starts a new one, so the 320 ms delay
    // acts as a debounce. Typing "cat" quickly cancels the waits for "c" and "ca", and only "cat"
    // is loaded. A blank query, such as after a chip tap, loads with no delay.
    LaunchedEffect(query, selectedCat, categoryQuery) {
        if (query.isNotBlank()) delay(320)
        loadGifs(
            scope, loadJobState, loadingState, loadErrorState, gifsState, pageState, hasNextState, loadingMoreState,
            queryState, categoryQueryState, reset = true,
        )
    }

    // hasNext, loading and loadingMore are keys, so collection restarts with current values
    // whenever they change. The flow is true once the last visible index is within three of the
    // end: with 20 items and last index 16, 16 >= 16 is true. The total > 0 check keeps an empty
    // grid (last 0, threshold -4) from reading as true.
    LaunchedEffect(gridState, hasNextState.value, loading, loadingMoreState.value) {
        snapshotFlow {
            val info = gridState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = info.totalItemsCount
            last >= total - 4 && total > 0
        }.distinctUntilChanged().collect(
            GifLoadTrigger<AuraApi.GifItem>(
                hasNextState, loadingState, loadingMoreState, scope, loadJobState, loadErrorState, gifsState, pageState,
                queryState, categoryQueryState,
            ),
        )
    }

    Column(
        modifier
            .fillMaxSize()
            .background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each edit writes query, which restarts the keyed loading effect above.
        BasicTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(Color.White, fontSize = 15.sp),
            singleLine = true,
            cursorBrush = SolidColor(accent),
            decorationBox = { inner ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(fieldBg)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                ) {
                    // The placeholder appears only while the query is empty. inner() is drawn
                    // after it, so the cursor and text sit on top.
                    if (query.isEmpty()) {
                        Text("Поиск GIF…", color = textMuted, fontSize = 15.sp)
                    }
                    inner()
                }
            },
        )
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The trending chip is highlighted only when no query is typed, so typing clears the
            // highlight even though selectedCat is still "trending". Tapping it clears the query
            // and the category query, which triggers a reload.
            item(key = "trending") {
                GifCatChip(
                    label = "В тренде",
                    selected = selectedCat == "trending" && query.isBlank(),
                    accent = accent,
                ) {
                    query = ""
                    selectedCat = "trending"
                    categoryQuery = ""
                }
            }
            // The chip content is built once per row composition and gets the holders, so each
            // chip can change the selection and queries itself.
            val chip = GifCategoryItem(categories, accent, selectedCatState, queryState, categoryQueryState)
            // Chips are keyed by category id, so they keep their identity when the category list
            // changes.
            items(categories.size, key = ItemKeyAt({ (it as AuraApi.GifCategory).id }, categories)) { i -> chip(this, i) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Branch order matters. The loading text beats the error and empty messages, but only
            // while no GIFs are held. Once the list has items, the grid stays visible during later
            // loads or errors.
            when {
                loading && gifs.isEmpty() -> Text(
                    "Загрузка…",
                    modifier = Modifier.align(Alignment.Center),
                    color = textMuted,
                    fontSize = 14.sp,
                )
                // The elvis is needed because a delegated property cannot be smart-cast after the
                // null check.
                loadError != null && gifs.isEmpty() -> Text(
                    loadError ?: "",
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    color = textMuted,
                    fontSize = 14.sp,
                )
                // The message depends on whether a search is active or the current list is just
                // empty.
                gifs.isEmpty() -> Text(
                    if (query.isNotBlank()) "Ничего не найдено" else "Пока пусто",
                    modifier = Modifier.align(Alignment.Center),
                    color = textMuted,
                    fontSize = 14.sp,
                )
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    state = gridState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = 8.dp,
                        top = 4.dp,
                        end = 8.dp,
                        bottom = bottomInset + 8.dp,
                    ),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Copying gifs into a local keeps the count, keys, spans, content types and
                    // items all indexing the same list within this grid block.
                    val shown = gifs
                    // Each GIF takes one of the two columns and is keyed by slug, so cells already
                    // shown keep their state when more items are appended.
                    items(
                        shown.size,
                        key = GridItemKeyAt({ (it as AuraApi.GifItem).slug }, shown),
                        span = GridItemSpanAt({ _, _ -> GridItemSpan(1) }, shown),
                        contentType = GridItemContentTypeAt(NullGridItemKey, shown),
                    ) { i ->
                        GifPickItem(shown, i, fieldBg, onPick, sendingSlugState, ctx)
                    }
                }
            }
        }
        // The footer row is left out when the pane is embedded.
        if (!embedded) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "GIF",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "Powered by KLIPY",
                    color = textMuted,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A pill-shaped text chip. When selected, it uses the accent fill and a heavier weight. Taps carry
 * no ripple because indication is null, and the interaction source is remembered across
 * recompositions.
 */
@Composable
internal fun GifCatChip(
    label: String,
    selected: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    // clip comes before background and clickable, so the fill and touch area follow the rounded
    // shape. Padding comes after clickable, so the padded space is part of the tap target.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (selected) accent else Color(0xFF2B2D31),
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) Color.White else Color(0xFFB5BAC1),
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
