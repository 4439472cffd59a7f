/*
 * Models feed rows as a closed set: day separators, messages tagged with revIndex, and a single
 * unread marker.
 */
package ru.privelor.app.ui.discord

import ru.privelor.app.data.AuraMessage

internal sealed interface DiscordFeedRow {
    data class Day(
        val dayKey: String,
        val timestamp: Long,
    ) : DiscordFeedRow

    data class Msg(
        val message: AuraMessage,
        val revIndex: Int,
    ) : DiscordFeedRow

    data object Unread : DiscordFeedRow
}
