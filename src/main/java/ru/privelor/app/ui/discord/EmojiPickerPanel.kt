/*
 * Builds the emoji and GIF picker in two styles: a Discord-like floating panel and a Telegram-like
 * panel that can be docked at the bottom. EmojiPickerPanel keeps the picker's UI state in
 * remembered MutableState holders, loads the emoji catalog and the recent list, and works out the
 * dock height and animates it. It then hands both plain values and the state holders themselves to
 * EmojiPickerPanelContent, so the content reads and writes the same state. The GIF tab exists only
 * for a docked Telegram panel that has an onPickGif callback, and TgEmojiGifFloatingTabs switches
 * between the Emoji and GIF modes. Small extension helpers at the end read and write State values.
 */
package ru.privelor.app.ui.discord

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.EmojiCatalog
import ru.privelor.app.data.EmojiRecentStore
import ru.privelor.app.ui.telegram.TelegramColors

/** Высота дока эмодзи в Telegram. */
val TelegramEmojiDockHeight = 340.dp
/** Док GIF выше дока эмодзи. */
val TelegramGifDockHeight = 480.dp

/**
 * Palette used whenever the variant is not Telegram.
 */
private val DiscordPickerColors = EmojiPickerColors(
    panel = Color(0xFF313338),
    search = Color(0xFF1E1F22),
    footer = Color(0xFF2B2D31),
    catActiveBg = Color(0xFF404249),
    accent = DiscordColors.Accent,
    border = Color(0x12FFFFFF),
    text = Color(0xFFDBDEE1),
    muted = Color(0xFFB5BAC1),
    faint = Color(0xFF949BA4),
    itemHover = Color(0x14FFFFFF),
)

/**
 * Telegram palette; catActiveBg is transparent, so the active category gets no filled background.
 */
private val TelegramPickerColors = EmojiPickerColors(
    panel = Color(0xFF212121),
    search = Color(0xFF181818),
    footer = Color(0xFF181818),
    catActiveBg = Color.Transparent,
    accent = TelegramColors.Blue,
    border = Color(0x0FFFFFFF),
    text = Color(0xFFFFFFFF),
    muted = Color(0xFF8A8A8A),
    faint = Color(0xFF8A8A8A),
    itemHover = Color(0x14FFFFFF),
)

/**
 * Панель эмодзи/GIF.
 * В Telegram GIF — вкладка в этом же доке.
 */
@Composable
fun EmojiPickerPanel(
    visible: Boolean,
    onPick: (AuraEmojiItem) -> Unit,
    modifier: Modifier = Modifier,
    variant: EmojiPickerVariant = EmojiPickerVariant.Discord,
    docked: Boolean = false,
    onPickGif: ((AuraApi.GifItem) -> Unit)? = null,
    /** Telegram-док: текущая анимированная высота дока. */
    onDockContentHeight: ((Dp) -> Unit)? = null,
    /** Telegram GIF: активен ли GIF-док; пока активен, true повторяется каждые 8 с. */
    onGifActivity: (Boolean) -> Unit = {},
    /** Фиксированная высота дока, без анимации. */
    fixedDockHeight: Dp? = null,
    revealed: Boolean = true,
    dockHeight: (() -> Dp)? = null,
    /** Telegram: режим дока снаружи (true — GIF); null — локальный режим. */
    gifMode: Boolean? = null,
    onGifModeChange: ((Boolean) -> Unit)? = null,
) {
    val context = LocalContext.current
    // remember keeps a single AuraPrefs for the life of this composition; the same instance goes
    // to EmojiRecentStore and to the content.
    val prefs = remember { AuraPrefs(context) }
    val colors = if (variant == EmojiPickerVariant.Telegram) TelegramPickerColors else DiscordPickerColors
    val isTelegram = variant == EmojiPickerVariant.Telegram
    val isDockedTg = isTelegram && docked
    // Every GIF branch below checks showGifTab, including the activity pings and the taller GIF
    // height. A floating or Discord panel therefore never grows to the GIF height, even if gifMode
    // is true.
    val showGifTab = isDockedTg && onPickGif != null

    // Each piece of state is kept twice, as a holder and as a delegated var. The var is used in
    // this function, and the holder is passed to the content so that its writes land here.
    // catalogReady starts true when the catalog is already loaded.
    val catalogReadyState = remember { mutableStateOf(EmojiCatalog.isLoaded) }
    var catalogReady by catalogReadyState
    val categoryIdState = remember { mutableStateOf("smileys") }
    var categoryId by categoryIdState
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val previewState = remember { mutableStateOf<AuraEmojiItem?>(null) }
    var preview by previewState
    val recentState = remember { mutableStateOf<List<AuraEmojiItem>>(emptyList()) }
    var recent by recentState
    val hasRecentState = remember { mutableStateOf(false) }
    var hasRecent by hasRecentState
    val dockModeLocalState = remember { mutableStateOf(TgEmojiDockMode.Emoji) }
    var dockModeLocal by dockModeLocalState
    // An external gifMode overrides local state: gifMode = true gives Gif whatever dockModeLocal
    // holds, and null falls back to dockModeLocal.
    val dockMode = gifMode?.let { if (it) TgEmojiDockMode.Gif else TgEmojiDockMode.Emoji }
        ?: dockModeLocal

    // A change to any key cancels the running loop. Its finally block reports false before the
    // restarted effect reports the new state. When the dock is inactive, the effect makes a single
    // onGifActivity(false) call.
    LaunchedEffect(visible, dockMode, showGifTab) {
        val active = visible && showGifTab && dockMode == TgEmojiDockMode.Gif
        onGifActivity(active)
        if (active) {
            try {
                while (true) {
                    // While GIF mode stays active, the host gets true again every 8 seconds until
                    // this coroutine is cancelled.
                    delay(8_000)
                    onGifActivity(true)
                }
            } finally {
                // This runs on cancellation, whether a key changed or the panel left composition,
                // so an active period always ends with false.
                onGifActivity(false)
            }
        }
    }

    // Runs once per composition. The catalog load is moved to Dispatchers.Default only when it is
    // not loaded yet. catalogReady is set after that, whether the load happened here or earlier,
    // and then the recent list is read.
    LaunchedEffect(Unit) {
        if (!EmojiCatalog.isLoaded) {
            withContext(Dispatchers.Default) { ensureEmojiCatalogLoaded(context) }
        }
        catalogReady = true
        recent = EmojiRecentStore.load(prefs)
        hasRecent = recent.isNotEmpty()
    }

    // On each show, the search, the preview and the local mode are reset, and the recent list is
    // read again in case picks changed it. The "recent" category falls back to "smileys" when that
    // list is empty. This also runs on first composition when visible is already true.
    LaunchedEffect(visible) {
        if (visible) {
            query = ""
            preview = null
            dockModeLocal = TgEmojiDockMode.Emoji
            recent = EmojiRecentStore.load(prefs)
            hasRecent = recent.isNotEmpty()
            if (categoryId == "recent" && !hasRecent) categoryId = "smileys"
        }
    }

    // Высоту дока задаёт оболочка: без навбара и без анимации.
    val externalHeight = isDockedTg && (fixedDockHeight != null || dockHeight != null)
    // Only a docked Telegram panel reserves the navigation bar inset; every other layout uses
    // 0.dp.
    val navBarBottom: Dp = if (isDockedTg) {
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    } else {
        0.dp
    }
    // With an external height, a fixed height is clamped at 0, and a dockHeight lambda alone
    // yields 0 here. Otherwise a visible docked panel gets 480.dp in GIF mode or 340.dp in emoji
    // mode, and anything else gets 0, which collapses the dock.
    val baseHeight = when {
        externalHeight -> fixedDockHeight?.coerceAtLeast(0.dp) ?: 0.dp
        isDockedTg && visible && showGifTab && dockMode == TgEmojiDockMode.Gif -> TelegramGifDockHeight
        isDockedTg && visible -> TelegramEmojiDockHeight
        else -> 0.dp
    }
    // An internal height gets the nav bar added; for example, 340.dp plus a 48.dp inset gives
    // 388.dp. An external height is used as given, and 0 stays 0, so a hidden dock collapses
    // completely.
    val targetHeight = when {
        externalHeight -> baseHeight
        baseHeight > 0.dp -> baseHeight + navBarBottom
        else -> 0.dp
    }
    // snap makes the dock follow an external height at once each time it changes; internal heights
    // animate over 280 ms.
    val heightSpec = if (externalHeight) snap<Dp>() else tween<Dp>(280, easing = FastOutSlowInEasing)
    val dockTotalH by animateDpAsState(targetHeight, heightSpec, label = "tgEmojiDockH")

    // Reports the animated height to the host on every value the animation produces, but only for
    // a docked Telegram panel.
    LaunchedEffect(isDockedTg, dockTotalH) {
        if (isDockedTg) onDockContentHeight?.invoke(dockTotalH)
    }

    // With a dockHeight lambda the panel follows visible, and with a fixed external height it
    // shows while that height is above 0. A panel that is not docked follows visible. An
    // internally sized dock stays shown until the animated height reaches 0, so the collapse plays
    // out before removal.
    val showPanel = when {
        dockHeight != null && isDockedTg -> visible
        externalHeight -> targetHeight > 0.dp
        !isDockedTg -> visible
        else -> visible || dockTotalH > 0.dp
    }
    // A docked panel only fades, because dockTotalH already animates its height. A floating
    // Telegram panel also expands from the bottom, and Discord gets a short fade.
    val panelEnter = when {
        isDockedTg -> fadeIn(tween(180, easing = FastOutSlowInEasing))
        isTelegram -> {
            fadeIn(tween(140, easing = FastOutSlowInEasing)) +
                expandVertically(tween(220, easing = FastOutSlowInEasing), Alignment.Bottom)
        }
        else -> fadeIn(tween(120))
    }
    // The exit matches the enter: a fade for a docked panel, a fade plus a shrink toward the
    // bottom for a floating Telegram panel, and a short fade for Discord.
    val panelExit = when {
        isDockedTg -> fadeOut(tween(160, easing = FastOutSlowInEasing))
        isTelegram -> {
            fadeOut(tween(120)) +
                shrinkVertically(tween(220, easing = FastOutSlowInEasing), Alignment.Bottom)
        }
        else -> fadeOut(tween(100))
    }

    AnimatedVisibility(
        visible = showPanel,
        modifier = modifier,
        enter = panelEnter,
        exit = panelExit,
    ) {
        // The state holders are passed rather than their values. Changes the content makes to the
        // query, category, preview, recent list or local mode are therefore the same state the
        // effects above reset and read.
        EmojiPickerPanelContent(
            isDockedTg = isDockedTg,
            navBarBottom = navBarBottom,
            isTelegram = isTelegram,
            externalHeight = externalHeight,
            revealed = revealed,
            dockHeight = dockHeight,
            colors = colors,
            dockTotalH = dockTotalH,
            showGifTab = showGifTab,
            dockMode = dockMode,
            onGifModeChange = onGifModeChange,
            onPickGif = onPickGif,
            prefs = prefs,
            onPick = onPick,
            query = queryState,
            catalogReady = catalogReadyState,
            hasRecent = hasRecentState,
            categoryId = categoryIdState,
            preview = previewState,
            recent = recentState,
            dockModeLocal = dockModeLocalState,
        )
    }
}

// Emoji grid cells keyed by the emoji itself, all sharing one content type.
internal fun LazyGridScope.emojiGridItems(
    visibleEmojis: List<AuraEmojiItem>,
    prefs: AuraPrefs,
    activeCategoryId: String,
    onEmojiPicked: (AuraEmojiItem) -> Unit,
    hoveredEmoji: MutableState<AuraEmojiItem?>,
    showRecent: MutableState<Boolean>,
    categoryEmojis: MutableState<List<AuraEmojiItem>>,
) {
    // Keys must be unique, so the same emoji appearing twice in the list makes the lazy grid
    // throw. The single content type lets any cell's composition be reused for any other.
    // A second tap on the previewed emoji picks it (EmojiPickerPanelItemContent compares ids).
    val content = EmojiPickerPanelItemContent(
        visibleEmojis, prefs, hoveredEmoji.value?.id ?: activeCategoryId, onEmojiPicked, hoveredEmoji, showRecent, categoryEmojis,
    )
    // Key, span and content type are each built from a lambda plus the visible list. Every span is
    // one column and every content type is "emoji". The cell body passes the item scope and the
    // index to content.
    items(
        count = visibleEmojis.size,
        key = EmojiPickerItemKey({ (it as AuraEmojiItem).emoji }, visibleEmojis),
        span = EmojiPickerItemSpan({ _, _ -> GridItemSpan(1) }, visibleEmojis),
        contentType = EmojiPickerItemsContentType({ "emoji" }, visibleEmojis),
    ) { index ->
        content(this, index)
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
    // The target is 0 for Emoji and 1 for GIF; the spring animates the fraction between them,
    // which tabIndicatorOffset scales by the slot width.
    val slideTarget = if (mode == TgEmojiDockMode.Gif) 1f else 0f
    val tabSlide = animateFloatAsState(
        targetValue = slideTarget,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = 520f
        ),
        label = "tgDockTabSlide"
    )
    // 50 percent corners turn the 36.dp-high shapes into full capsules.
    val pillShape = RoundedCornerShape(50)
    val tabHeight = 36.dp
    // Both segments and the indicator are 96.dp wide, so a fraction of 1 moves the indicator by
    // exactly one slot onto the GIF segment. A fraction of 0.5 would put it 48.dp across.
    val compactSlot = 96.dp

    // The shadow comes before the clip and uses clip = false, so clipping does not cut it off.
    // Inside the Box, the indicator is declared first and so is drawn beneath the labels.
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
                .offset { tabIndicatorOffset(compactSlot, tabSlide) }
                .size(compactSlot, tabHeight)
                .clip(pillShape)
                .background(accent.copy(alpha = 0.3f))
        )
        // The segments are laid out Emoji first, then GIF; this order has to match slideTarget 0
        // and 1, or the capsule would sit under the wrong label.
        Row(verticalAlignment = Alignment.Top) {
            TgEmojiModeSegment(
                label = "Эмодзи",
                selected = mode != TgEmojiDockMode.Gif,
                muted = muted,
                width = compactSlot
            ) { onSelect(TgEmojiDockMode.Emoji) }
            TgEmojiModeSegment(
                label = "GIF",
                selected = mode == TgEmojiDockMode.Gif,
                muted = muted,
                width = compactSlot
            ) { onSelect(TgEmojiDockMode.Gif) }
        }
    }
}

// Horizontal offset of the sliding dock tab indicator: width scaled by the animated fraction.
private fun Density.tabIndicatorOffset(width: Dp, x: State<Float>): IntOffset =
    IntOffset((width.toPx() * x.readFloat()).roundToInt(), 0)

/**
 * One tab label in a box of the given width and 36.dp high, matching tabHeight. Its text color
 * animates between white and muted over 180 ms. The click has no indication, so selection is shown
 * only by the sliding capsule and the text color.
 */
@Composable
internal fun TgEmojiModeSegment(
    label: String,
    selected: Boolean,
    muted: Color,
    width: Dp,
    onClick: () -> Unit,
) {
    val textColor = animateColorAsState(
        targetValue = if (selected) Color.White else muted,
        animationSpec = tween(180),
        label = "tgDockTabText",
    )
    // remember keeps the same interaction source across recompositions.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(width, 36.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(50))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The animated color is read during composition through colorValue, so the label
        // recomposes on each frame of the color change.
        Text(
            text = label,
            color = textColor.colorValue(),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * These overloads write a value into a state holder, one for each state type used here.
 */
private fun MutableState<AuraEmojiItem?>.set(value: AuraEmojiItem?) { this.value = value }
private fun MutableState<List<AuraEmojiItem>>.set(value: List<AuraEmojiItem>) { this.value = value }
private fun MutableState<String>.set(value: String) { this.value = value }
private fun MutableState<TgEmojiDockMode>.set(value: TgEmojiDockMode) { this.value = value }
/**
 * readDp is internal, so other files in the module can read a Dp state; the other readers are
 * private to this file.
 */
internal fun State<Dp>.readDp(): Dp = this.value
private fun State<Float>.readFloat(): Float = this.value
private fun State<Color>.colorValue(): Color = this.value
