/*
 * Three row kinds: a keyed day with timestamp, a singleton unread marker, a wrapped message.
 */
package ru.privelor.app.ui.telegram

import ru.privelor.app.data.AuraMessage

internal sealed class TgChatRow {
    data class Day(val dayKey: String, val dayTs: Long) : TgChatRow()
    data object Unread : TgChatRow()
    data class Msg(val msg: AuraMessage) : TgChatRow()
}
