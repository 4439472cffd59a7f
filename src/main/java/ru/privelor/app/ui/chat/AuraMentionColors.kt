/*
 * Holds the text and background colours for @-mentions, with a separate pair for mentions of the
 * current user. The companion offers ready sets for the Discord style and for Telegram incoming
 * and outgoing messages.
 */
package ru.privelor.app.ui.chat

import androidx.compose.ui.graphics.Color

/** Цвета @-упоминаний: обычные и для упоминания самого пользователя. */
data class AuraMentionColors(
    val color: Color,
    val background: Color,
    val selfColor: Color,
    val selfBackground: Color,
) {
    /**
     * Every background has an alpha byte below FF, so it is partly see-through and the bubble
     * shows beneath the highlight. All four text colours are opaque.
     */
    companion object {
        /** Discord. */
        val Discord = AuraMentionColors(
            color = Color(0xFFDEE0FC),
            background = Color(0x595865F2),
            selfColor = Color(0xFFFAA61A),
            selfBackground = Color(0x2EFAA61A),
        )

        /** Telegram, входящие сообщения. */
        val TelegramIncoming = AuraMentionColors(
            color = Color(0xFFEDE8FF),
            background = Color(0x668774E1),
            selfColor = Color(0xFFFFD54F),
            selfBackground = Color(0x38FAA61A),
        )

        /** Telegram, исходящие сообщения. */
        val TelegramOutgoing = AuraMentionColors(
            color = Color(0xFFFFFFFF),
            background = Color(0x3DFFFFFF),
            selfColor = Color(0xFFFFF8E1),
            selfBackground = Color(0x47FFFFFF),
        )
    }
}
