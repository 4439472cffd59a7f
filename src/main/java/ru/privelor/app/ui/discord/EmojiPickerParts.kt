package ru.privelor.app.ui.discord

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import ru.privelor.app.data.AuraApi
import ru.privelor.app.data.AuraEmojiCategory
import ru.privelor.app.data.AuraEmojiItem
import ru.privelor.app.data.AuraPrefs
import ru.privelor.app.data.EmojiRecentStore

/** The catalogue holds plain Unicode emoji only. */
internal enum class EmojiKind { UNICODE, CUSTOM, PACK_CUSTOM }

internal val AuraEmojiItem.kind: EmojiKind get() = EmojiKind.UNICODE

internal val AuraEmojiItem.id: String get() = emoji

/** The panel's body: the Discord look shows categories and a grid; Telegram a compact grid or GIFs. */
@Composable
internal fun EmojiPickerPanelContent(
    isDockedTg: Boolean,
    navBarBottom: Dp,
    isTelegram: Boolean,
    externalHeight: Boolean,
    revealed: Boolean,
    dockHeight: (() -> Dp)?,
    colors: EmojiPickerColors,
    dockTotalH: Dp,
    showGifTab: Boolean,
    dockMode: TgEmojiDockMode,
    onGifModeChange: ((Boolean) -> Unit)?,
    onPickGif: ((AuraApi.GifItem) -> Unit)?,
    prefs: AuraPrefs,
    onPick: (AuraEmojiItem) -> Unit,
    query: MutableState<String>,
    catalogReady: MutableState<Boolean>,
    hasRecent: MutableState<Boolean>,
    categoryId: MutableState<String>,
    preview: MutableState<AuraEmojiItem?>,
    recent: MutableState<List<AuraEmojiItem>>,
    dockModeLocal: MutableState<TgEmojiDockMode>,
) {
    val sheetHeight = rememberUpdatedState(dockTotalH)
    // The shell's dock height is read while measuring; the sheet then fills that height.
    val shellHeight = if (isDockedTg) dockHeight else null
    val dockVisible = remember { mutableStateOf(true) }
    val onDockSelect = remember(onGifModeChange, dockModeLocal) { DockModeSelection(onGifModeChange ?: {}, dockModeLocal) }
    BoxWithConstraints(if (shellHeight != null) Modifier.layout { m, c -> fixedHeightMeasure(shellHeight, m, c) } else Modifier) {
        EmojiPickerContent(
            isSheet = isDockedTg,
            sheetInset = navBarBottom,
            isCompact = isTelegram,
            hideContent = !revealed,
            keepContent = !externalHeight && revealed,
            onSheetMeasure = shellHeight?.let { {} },
            colors = colors,
            sheetHeightState = sheetHeight,
            showTabs = showGifTab,
            dockMode = dockMode,
            onDockSelect = onDockSelect,
            onGifSelected = { forwardGifClick(onPickGif, it) },
            prefs = prefs,
            onEmojiPicked = onPick,
            searchQuery = query,
            panelOpen = catalogReady,
            showRecent = hasRecent,
            selectedCategory = categoryId,
            hoveredEmoji = preview,
            categoryEmojis = recent,
            dockVisible = dockVisible,
        )
    }
}
