/*
 * Defines the dark interface palette as ARGB colour constants, followed by alias names that reuse
 * earlier entries.
 */
package ru.privelor.app.ui.discord

import androidx.compose.ui.graphics.Color

/** Палитра цветов интерфейса в стиле Discord. */
object DiscordColors {
    val Rail = Color(0xFF131315)
    val Side = Color(0xFF1A191E)
    /**
     * Alpha 0x1A is about 10% opacity white, so the border tints whatever lies beneath it.
     */
    val SideBorder = Color(0x1AFFFFFF)
    val SideTopBorder = Color(0xFF2A2B2F)
    val YouBg = Color(0xFF252429)
    val User = Color(0xFF232428)
    val Main = Color(0xFF1A191E)
    val Input = Color(0xFF252429)
    val HeaderDivider = Color(0xFF3F4147)
    val HeaderBtn = Color(0xFF2B2D31)
    val HeaderBtnPressed = Color(0xFF35373C)
    val Sheet = Color(0xFF111214)
    val SheetField = Color(0xFF1E1F22)
    val Divider = Color(0xFF35363C)
    val Accent = Color(0xFF5865F2)
    val AccentPressed = Color(0xFF3C45A5)
    /**
     * This is the same RGB as Accent at alpha 0x33, about 20% opacity.
     */
    val AccentSoft = Color(0x335865F2)
    val OfficialBadge = Color(0xFF5865F2)
    val Online = Color(0xFF23A559)
    val Idle = Color(0xFFF0B232)
    val Dnd = Color(0xFFF23F43)
    val Offline = Color(0xFF80848E)
    val Danger = Color(0xFFF23F43)
    val Text = Color(0xFFF2F3F5)
    val TextMuted = Color(0xFFB5BAC1)
    val TextDark = Color(0xFF949BA4)
    val TextBright = Color(0xFFDBDEE1)

    /** псевдонимы других цветов палитры */
    val BgDarkest = SheetField
    val BgDark = HeaderBtn
    val BgChat = Main
    val BgInput = Input
    val UserPanel = YouBg
}
