/*
 * Keeps a dark palette as named Compose colors in one object, so composables share the same values
 * by name.
 */
package ru.privelor.app.ui.telegram

import androidx.compose.ui.graphics.Color

object TelegramColors {
    /**
     * Literals are 0xAARRGGBB with alpha FF, so every color here is fully opaque.
     */
    val Bg = Color(0xFF17181C)
    val Surface = Color(0xFF212121)
    val Pill = Color(0xFF2C2C2C)
    val AccentBadge = Color(0xFF8B5CF6)
    val Blue = Color(0xFF8774E1)
    val BubbleMe = Color(0xFF766AC8)
    val Bubble = Color(0xFF212121)
    val Text = Color.White
    val Muted = Color(0xFF8E8E8E)
    val MutedSoft = Color(0xFFAAAAAA)
    val ChatBg = Color(0xFF0A0A0A)
    val Danger = Color(0xFFF23F43)
}
