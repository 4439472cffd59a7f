package ru.privelor.app.ui.discord

import androidx.compose.ui.graphics.Color

// ── Emoji picker ──────────────────────────────────────────────

internal data class EmojiPickerColors(
    val panel: Color,
    val search: Color,
    val footer: Color,
    val catActiveBg: Color,
    val accent: Color,
    val border: Color,
    val text: Color,
    val muted: Color,
    val faint: Color,
    val itemHover: Color
)
